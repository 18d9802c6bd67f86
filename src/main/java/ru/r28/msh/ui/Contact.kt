package ru.r28.msh.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Звонок, мессенджеры и СМС по номеру телефона. Все намерения запускаются
 * через [open]: если подходящего приложения нет, показываем понятный тост
 * вместо падения [ActivityNotFoundException].
 */
object Contact {

    /** Набор номера (dial-intent). */
    fun call(context: Context, phone: String) {
        // Keeps only digits and '+', so a formatted number like "+7 (900) 123-45-67" becomes
        // "+79001234567" for the tel: URI.
        val cleaned = phone.filter { it.isDigit() || it == '+' }
        open(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleaned")))
    }

    /** Открыть чат WhatsApp по номеру (ссылка `wa.me`). */
    fun whatsApp(context: Context, phone: String) {
        val digits = phoneDigits(phone)
        // wa.me takes bare digits with no '+', so this goes through phoneDigits, where a leading 8
        // is turned into 7.
        open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits")))
    }

    /** Открыть чат Telegram по номеру (ссылка `t.me` на номер). */
    fun telegram(context: Context, phone: String) {
        val digits = phoneDigits(phone)
        // The '+' is put back by hand because phoneDigits strips it. A number "8 900 123-45-67"
        // gives t.me/+79001234567.
        open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/+$digits")))
    }

    /** Отправить СМС на номер через приложение сообщений. */
    fun sms(context: Context, phone: String) {
        // Same cleanup as call(). Unlike the messenger links, a leading 8 is kept as typed.
        val cleaned = phone.filter { it.isDigit() || it == '+' }
        open(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$cleaned")))
    }

    /**
     * Открыть переписку выбранным каналом.
     * "whatsapp" → WhatsApp, "telegram" → Telegram, всё остальное → СМС.
     */
    fun message(context: Context, phone: String, method: String?) = when (method) {
        "whatsapp" -> whatsApp(context, phone)
        "telegram" -> telegram(context, phone)
        else -> sms(context, phone)
    }

    /**
     * Запустить намерение с защитой от [ActivityNotFoundException]:
     * показываем короткий тост, если на устройстве нет ни одного приложения,
     * способного его обработать (например, WhatsApp не установлен), вместо
     * непойманного краша.
     */
    private fun open(context: Context, intent: Intent) {
        // Every intent here goes through this catch, so a missing handler app shows a toast
        // instead of crashing the caller.
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "Нет приложения, чтобы открыть это", Toast.LENGTH_SHORT).show()
        }
    }
}
