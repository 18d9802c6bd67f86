/*
 * Turns alarm broadcasts into notifications. A reminder broadcast is shown directly from the order
 * id and strings in its extras. A digest broadcast builds the day's summary from the repository's
 * current session and orders. After a digest fires, the next one is scheduled only if the digest
 * setting is on and a session exists, because each alarm set by ReminderScheduler fires once.
 */
package ru.r28.msh.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.ZoneId
import ru.r28.msh.MshApp
import ru.r28.msh.domain.buildDigest

/**
 * Точка, в которую Android присылает сигнал в заданное время:
 *  - [ACTION_REMINDER] — напоминание о конкретной записи;
 *  - [ACTION_DIGEST] — утренняя сводка дня.
 *
 * Данные он берёт из того же репозитория, что и приложение.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val container = (context.applicationContext as MshApp).container
        when (intent.action) {
            // Missing extras fall back to id 0 and empty strings; the notification is still shown.
            ACTION_REMINDER -> container.notifier.showReminder(
                orderId = intent.getIntExtra(ReminderScheduler.EXTRA_ORDER_ID, 0),
                title = intent.getStringExtra(ReminderScheduler.EXTRA_TITLE).orEmpty(),
                text = intent.getStringExtra(ReminderScheduler.EXTRA_TEXT).orEmpty(),
                phone = intent.getStringExtra(ReminderScheduler.EXTRA_PHONE).orEmpty(),
            )

            ACTION_DIGEST -> {
                val session = container.repository.session.value
                val orders = container.repository.snapshot.value?.orders
                if (session != null && orders != null) {
                    // The day is taken in the session's timezone rather than the device default.
                    val today = LocalDate.now(ZoneId.of(session.meta.timezone))
                    buildDigest(orders, today)?.let(container.notifier::showDigest)
                }
                // Сводка сработала — сразу ставим следующую.
                if (container.settings.state.value.digestEnabled && session != null) {
                    container.scheduler.scheduleDigest()
                }
            }
        }
    }

    companion object {
        const val ACTION_REMINDER = "ru.r28.msh.action.REMINDER"
        const val ACTION_DIGEST = "ru.r28.msh.action.DIGEST"
    }
}
