package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Внесённая оплата: сумма и id способа оплаты из SiteMeta.paymentMethods. */
@Serializable
data class Payment(
    val amount: Double,
    val method: String,
)
