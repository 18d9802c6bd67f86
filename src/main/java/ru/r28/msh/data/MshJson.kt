package ru.r28.msh.data

import kotlinx.serialization.json.Json

/** Общий Json приложения: незнакомые поля ответа пропускаются. */
val mshJson = Json { ignoreUnknownKeys = true }
