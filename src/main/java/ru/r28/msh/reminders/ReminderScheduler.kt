package ru.r28.msh.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.ZoneId
import java.time.ZonedDateTime
import ru.r28.msh.data.OrdersSnapshot
import ru.r28.msh.data.Session
import ru.r28.msh.domain.PlannedReminder
import ru.r28.msh.domain.ReminderPlanner

/**
 * Ставит на телефоне напоминания о записях и утреннюю сводку.
 *
 * Сигналы идут через [AlarmManager], в том числе в режиме Doze.
 */
class ReminderScheduler(private val context: Context) {

    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val prefs = context.getSharedPreferences("msh_reminder_alarms", Context.MODE_PRIVATE)

    /**
     * Пересчитать все сигналы: прежние снимаются, всё выставляется заново.
     */
    @Synchronized
    fun apply(session: Session?, snapshot: OrdersSnapshot?, settings: ReminderPrefs) {
        // Old alarms are cancelled before anything else. Orders that were removed or moved lose
        // their alarms, even when reminders are now off or there is no session.
        cancelOrderAlarms()
        if (session != null && snapshot != null && settings.remindersEnabled) {
            val planned = ReminderPlanner.plan(
                orders = snapshot.orders,
                nowMillis = System.currentTimeMillis(),
                zone = ZoneId.of(session.meta.timezone),
                leadMinutes = settings.leadMinutes,
                currency = session.meta.currency,
            )
            // The request code is the order id, so scheduling the same order again replaces its
            // earlier alarm instead of adding a second one.
            planned.forEach(::schedule)
            // Запоминаем, какие сигналы стоят, — чтобы в нужный момент все погасить разом.
            prefs.edit()
                .putStringSet(KEY_IDS, planned.map { it.orderId.toString() }.toSet())
                .apply()
        }
        // The digest does not depend on remindersEnabled. It needs only a session and its own
        // switch.
        if (session != null && settings.digestEnabled) {
            scheduleDigest()
        } else {
            cancelDigest()
        }
    }

    /** Ставит сводку на ближайшие [DIGEST_HOUR] часов утра: сегодня, если время ещё не прошло, иначе завтра. */
    fun scheduleDigest() {
        val now = ZonedDateTime.now()
        var next = now.withHour(DIGEST_HOUR).withMinute(0).withSecond(0).withNano(0)
        // At 09:15 today's 08:00 has passed, so the next digest is at 08:00 tomorrow. At exactly
        // 08:00 it is also tomorrow, because isAfter is strict.
        if (!next.isAfter(now)) next = next.plusDays(1)
        setAlarm(next.toInstant().toEpochMilli(), digestIntent(PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    /** Разовое тестовое напоминание через [seconds] секунд. */
    fun scheduleTest(seconds: Int) {
        // Multiplying by a Long keeps large second counts from overflowing Int.
        val trigger = System.currentTimeMillis() + seconds * 1_000L
        schedule(
            PlannedReminder(
                orderId = TEST_ID,
                triggerAtMillis = trigger,
                title = "Проверка напоминания",
                text = "Так будут выглядеть напоминания о записях",
                phone = "",
            ),
        )
    }

    /** Можно ли ставить точные сигналы на время (только Android 12+ спрашивает об этом). */
    fun canScheduleExact(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()

    private fun schedule(reminder: PlannedReminder) {
        setAlarm(
            at = reminder.triggerAtMillis,
            pending = orderIntent(reminder.orderId, PendingIntent.FLAG_UPDATE_CURRENT) { intent ->
                intent
                    .putExtra(EXTRA_ORDER_ID, reminder.orderId)
                    .putExtra(EXTRA_TITLE, reminder.title)
                    .putExtra(EXTRA_TEXT, reminder.text)
                    .putExtra(EXTRA_PHONE, reminder.phone)
            }!!,
        )
    }

    private fun setAlarm(at: Long, pending: PendingIntent) {
        if (canScheduleExact()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            // Точный доступ не выдан — сигнал придёт неточно, но придёт.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    /** Снять все прежние сигналы о записях. */
    private fun cancelOrderAlarms() {
        // The stored set is the only record of which order alarms exist. Entries that are not
        // integers are skipped.
        val ids = prefs.getStringSet(KEY_IDS, emptySet()).orEmpty()
            .mapNotNull { it.toIntOrNull() }
        ids.forEach { id ->
            orderIntent(id, PendingIntent.FLAG_NO_CREATE)?.let { pending ->
                alarms.cancel(pending)
                // The PendingIntent is cancelled as well as the alarm, so a later FLAG_NO_CREATE
                // lookup no longer finds it.
                pending.cancel()
            }
        }
        // The set is cleared even when a lookup found nothing. apply writes a fresh set only after
        // new alarms are scheduled.
        prefs.edit().remove(KEY_IDS).apply()
    }

    private fun cancelDigest() {
        digestIntent(PendingIntent.FLAG_NO_CREATE)?.let { pending ->
            alarms.cancel(pending)
            pending.cancel()
        }
    }

    /**
     * Extras play no part in PendingIntent matching. A lookup with no extras still finds the alarm
     * that was created with them, because request code, action and component identify it.
     */
    private fun orderIntent(
        orderId: Int,
        flag: Int,
        fill: (Intent) -> Intent = { it },
    ): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            orderId,
            fill(
                Intent(context, ReminderReceiver::class.java)
                    .setAction(ReminderReceiver.ACTION_REMINDER),
            ),
            flag or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * The digest uses a different action from order reminders, so sharing request code 0 with an
     * order id does not make the two match.
     */
    private fun digestIntent(flag: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            DIGEST_CODE,
            Intent(context, ReminderReceiver::class.java)
                .setAction(ReminderReceiver.ACTION_DIGEST),
            flag or PendingIntent.FLAG_IMMUTABLE,
        )

    companion object {
        /** Во сколько напоминать обо всём дне разом. */
        private const val DIGEST_HOUR = 8

        const val EXTRA_ORDER_ID = "order_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_PHONE = "phone"

        private const val KEY_IDS = "order_ids"

        /** Один код на сводку: новый сигнал заменяет прежний. */
        private const val DIGEST_CODE = 0

        /** Условный id для тестового сигнала. */
        private const val TEST_ID = 999_999_999
    }
}
