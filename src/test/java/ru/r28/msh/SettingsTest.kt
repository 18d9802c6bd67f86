/*
 * Tests of reminder and digest alarms and the notifications they post. Expected alarms come from
 * the stub's active bookings, each start in the site's zone minus the lead, and are compared with
 * the reminder alarms read from Robolectric's AlarmManager by order id; both sides drop times
 * within a minute of now. One test moves the lead from 60 to 30 minutes, then fires one reminder
 * and the 8:00 digest and checks their texts. The other switches reminders off and on and logs
 * out, checking which alarms stay.
 */
package ru.r28.msh

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import java.time.LocalTime
import java.time.ZonedDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import ru.r28.msh.reminders.ReminderReceiver
import ru.r28.msh.reminders.ReminderScheduler
import ru.r28.msh.reminders.ReminderSettings
import ru.r28.msh.ui.formatMoney

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = AppDriver()
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Fresh shadow accessors each time, over the application's alarm and notification services.
     */
    private val alarmManager get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @After fun close() = app.close()

    /**
     * The intent saved in the alarm's PendingIntent, which holds the action and the order id.
     */
    private fun ScheduledAlarm.intent() = shadowOf(operation).savedIntent
    private fun alarms(action: String) = alarmManager.scheduledAlarms.filter { it.intent().action == action }

    /** Leaves out times within a minute from now: the app's "now" may fall on either side of them. */
    private fun Map<Int, Long>.settled() = filterValues { it > System.currentTimeMillis() + 60_000 }

    /** Order id → trigger time of the reminder alarms. */
    private fun reminders() = alarms(ReminderReceiver.ACTION_REMINDER)
        .associate { it.intent().getIntExtra(ReminderScheduler.EXTRA_ORDER_ID, 0) to it.triggerAtMs }.settled()

    /** The site's active bookings → start − [lead] minutes. */
    private fun expected(lead: Long) = app.site.bookings().filter { it.status == "new" || it.status == "confirmed" }
        .associate { it.id to it.intervals.first().start.atZone(app.site.state.zone).toInstant().toEpochMilli() - lead * 60_000 }
        .settled()

    private fun Notification.text() =
        "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    @Test
    fun leadOfThirtyMinutesMovesTheAlarmsAndFiredOnesNotify() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.login()
        // The lead is 60 minutes before any change in settings.
        app.waitUntil("alarms an hour before") { reminders() == expected(60) }
        app.tap("Настройки")
        app.tap("30 мин")
        app.waitUntil("alarms 30 min before") { reminders() == expected(30) }
        // The new lead is stored in ReminderSettings.
        assertEquals(30, ReminderSettings(ctx).state.value.leadMinutes)

        // Exactly one booking for client 4 tomorrow; single throws otherwise.
        val darya = app.site.bookings().single { it.clientId == 4 && it.date == app.site.today().plusDays(1) }
        alarmManager.fireAlarm(alarms(ReminderReceiver.ACTION_REMINDER)
            .single { it.intent().getIntExtra(ReminderScheduler.EXTRA_ORDER_ID, 0) == darya.id })
        // Lets the fired alarm's receiver run and post its notification.
        app.pump()
        val reminder = notes.getNotification("reminder", darya.id)
        assertEquals(
            "Через 30 мин: Дарья Кузнецова | 11:00–12:00 · Глубокое бикини · ${formatMoney(2200.0, "₽")} · не подтверждена",
            reminder.text(),
        )
        // The reminder carries exactly one action.
        assertEquals("Позвонить", reminder.actions.single().title)

        val now = ZonedDateTime.now()
        val eight = now.with(LocalTime.of(8, 0))
        val digest = alarms(ReminderReceiver.ACTION_DIGEST).single()
        // The digest fires at the next 8:00 in the system zone: today if still ahead, else
        // tomorrow.
        assertEquals((if (eight.isAfter(now)) eight else eight.plusDays(1)).toInstant().toEpochMilli(), digest.triggerAtMs)
        alarmManager.fireAlarm(digest)
        app.pump()
        assertEquals(
            "Сегодня 2 записи | 12:00–14:00 · Мария Иванова, 15:00–16:00 · Елена Смирнова",
            notes.getNotification("digest", 0).text(),
        )
        // After firing, exactly one digest alarm is still pending.
        assertEquals(1, alarms(ReminderReceiver.ACTION_DIGEST).size)

        app.back()
        app.waitFor("Выйти")
    }

    @Test
    fun remindersOffRemoveTheirAlarmsAndLogoutRemovesAll() {
        app.login()
        app.tap("Настройки")
        app.waitUntil("alarms") { reminders() == expected(60) }
        app.tap("Напоминать о записи")
        // Switching reminders off removes their alarms but leaves the digest.
        app.waitUntil("only the digest left") { alarms(ReminderReceiver.ACTION_REMINDER).isEmpty() && alarms(ReminderReceiver.ACTION_DIGEST).size == 1 }
        app.tap("Напоминать о записи")
        app.waitUntil("alarms back") { reminders() == expected(60) }
        app.back()
        app.tap("Выйти")
        // Logout removes every alarm, the digest included.
        app.waitUntil("no alarms") { alarmManager.scheduledAlarms.isEmpty() }
    }
}
