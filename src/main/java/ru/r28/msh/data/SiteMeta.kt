package ru.r28.msh.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Снимок данных сайта. */
@Serializable
data class SiteMeta(
    val id: String,
    val name: String,
    val timezone: String,
    val currency: String,
    val address: String,
    val phone: String,
    val labels: Labels,
    @SerialName("slot_minutes") val slotMinutes: Int,
    val schedule: List<ScheduleDay>,
    val catalog: List<CatalogItem>,
    @SerialName("contact_methods") val contactMethods: List<IdName>,
    @SerialName("payment_methods") val paymentMethods: List<IdName>,
    @SerialName("reminder_template") val reminderTemplate: String,
)
