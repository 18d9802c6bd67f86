/*
 * Tests of background polling for orders and of the periodic job that runs it. In the first test,
 * bookings change on the stub while the app is in the background; then OrdersPollWorker.poll is
 * called directly, and the test checks that it posts exactly one notification each for the new,
 * the client-canceled and the client-moved booking, and that a second poll posts none of them
 * again. The second test follows the JobScheduler job as it appears on login, is cancelled and
 * brought back by the "Новые заявки" switch, and is cancelled on logout.
 */
package ru.r28.msh

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.r28.msh.reminders.OrdersPollWorker
import ru.r28.msh.ui.formatShortDay

@RunWith(RobolectricTestRunner::class)
class PollTest {
    private val app = AppDriver()
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val jobs get() = ctx.getSystemService(JobScheduler::class.java)

    @After fun close() = app.close()

    @Test
    fun pollTellsNewCanceledAndMovedBookingsOnce() {
        // Posting notifications needs this permission to be granted.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.login()
        val repository = (ctx as MshApp).container.repository
        // Polling compares the site against the cached snapshot, so the cache must exist first.
        app.waitUntil("orders cached") { repository.snapshot.value != null }
        app.controller.pause().stop() // the app goes to the background

        val site = app.site
        // The first day 6 to 13 days ahead with at least two working slots; the first two slots go
        // to the new booking and the moved one.
        val day = (6L..13L).map { site.today().plusDays(it) }.first { site.state.workingSlots(it).size >= 2 }
        val (t1, t2) = site.state.workingSlots(day)
        val fresh = site.addBooking("Ольга Новикова", "+7 914 000-11-22", day, listOf("$t1"), listOf("face"))
        // single requires the stub to have exactly one confirmed booking for client 4; the same
        // holds for client 3 below.
        val darya = site.bookings().single { it.clientId == 4 && it.status == "confirmed" }
        site.cancelByClient(darya.id)
        val irina = site.bookings().single { it.clientId == 3 && it.status == "confirmed" }
        site.moveBooking(irina.id, day, listOf("$t2"))
        runBlocking { OrdersPollWorker.poll(ctx) }

        val manager = ctx.getSystemService(NotificationManager::class.java)
        // Order notifications are tagged "order" and keyed by order id; each is read as "title |
        // text".
        fun news(id: Int) = shadowOf(manager).getNotification("order", id).extras
            .let { "${it.getCharSequence(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)}" }
        val on = formatShortDay(day)
        // The slot lasts one hour, so it ends at t1 plus one hour.
        assertEquals("Новая запись: Ольга Новикова | $on · $t1–${t1.plusHours(1)}", news(fresh))
        assertEquals("Клиент отменил запись: Дарья Кузнецова | ${formatShortDay(darya.date)} · 18:00–19:00", news(darya.id))
        assertEquals("Клиент перенёс запись: Ирина Петрова | $on · $t2–${t2.plusHours(1)}", news(irina.id))
        // No other notifications were posted.
        assertEquals(3, shadowOf(manager).size())

        manager.cancelAll()
        runBlocking { OrdersPollWorker.poll(ctx) }
        // After cancelAll, a second poll posts nothing, since these changes were already reported.
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun pollJobFollowsTheSessionAndTheNewOrdersSwitch() {
        // No job is pending before login.
        assertEquals(0, jobs.allPendingJobs.size)
        app.login()
        app.waitUntil("poll job") { jobs.allPendingJobs.isNotEmpty() }
        val job = jobs.allPendingJobs.single()
        assertEquals(OrdersPollWorker::class.java.name, job.service.className)
        // The job repeats every 15 minutes and needs any network.
        assertEquals(15 * 60_000L, job.intervalMillis)
        @Suppress("DEPRECATION")
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)

        app.tap("Настройки")
        app.tap("Новые заявки")
        // Switching "Новые заявки" off cancels the job; the next tap switches it back on and
        // schedules it again.
        app.waitUntil("job cancelled") { jobs.allPendingJobs.isEmpty() }
        app.tap("Новые заявки")
        app.waitUntil("job again") { jobs.allPendingJobs.isNotEmpty() }
        app.back()
        app.tap("Выйти")
        app.waitUntil("job cancelled on logout") { jobs.allPendingJobs.isEmpty() }
    }
}
