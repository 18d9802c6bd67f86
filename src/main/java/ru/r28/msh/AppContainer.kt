package ru.r28.msh

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import ru.r28.msh.data.MshRepository
import ru.r28.msh.reminders.Notifier
import ru.r28.msh.reminders.OrdersPollWorker
import ru.r28.msh.reminders.ReminderScheduler
import ru.r28.msh.reminders.ReminderSettings

/**
 * Простой DI без фреймворков: репозиторий, настройки, нотификация и планировщик.
 * Подписка на сессию, снимок заказов и настройки живёт весь процесс.
 */
class AppContainer(app: Application) {
    val repository = MshRepository(app)
    val settings = ReminderSettings(app)
    val notifier = Notifier(app)
    val scheduler = ReminderScheduler(app)

    /**
     * Default dispatcher keeps the collection off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        notifier.createChannels()
        // Collected on a SupervisorJob scope that is never cancelled, so this runs for the whole
        // process; a failure here does not cancel sibling coroutines.
        scope.launch {
            // combine emits only after all three flows have a value, then again on any change, so
            // the scheduler and poll worker always see the latest trio.
            combine(repository.session, repository.snapshot, settings.state) { session, snapshot, prefs ->
                Triple(session, snapshot, prefs)
            }.collect { (session, snapshot, prefs) ->
                scheduler.apply(session, snapshot, prefs)
                // Воркер поллит только если сессия жива и оповещения о новых включены.
                OrdersPollWorker.sync(app, session != null && prefs.newOrderAlerts)
            }
        }
    }
}
