package ru.r28.msh.domain

import java.time.LocalDate

/** Границы периода отчёта. */
data class PeriodRange(val from: LocalDate, val to: LocalDate, val title: String)
