/*
 * Stores the reminder preferences in SharedPreferences and exposes them as a StateFlow. The flow
 * is seeded from storage when the object is constructed. Each update writes all four fields and
 * then publishes the new value.
 */
package ru.r28.msh.reminders

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Хранилище настроек напоминаний в SharedPreferences. */
class ReminderSettings(context: Context) {

    private val prefs = context.getSharedPreferences("msh_reminder_settings", Context.MODE_PRIVATE)

    /**
     * load() runs during construction, so prefs must be declared above this line; otherwise load()
     * would read it before it is set.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<ReminderPrefs> = _state.asStateFlow()

    fun update(change: (ReminderPrefs) -> ReminderPrefs) {
        val next = change(_state.value)
        prefs.edit()
            .putBoolean("reminders", next.remindersEnabled)
            .putInt("lead", next.leadMinutes)
            .putBoolean("digest", next.digestEnabled)
            .putBoolean("alerts", next.newOrderAlerts)
            .apply()
        // Because of apply(), the disk write happens asynchronously, while collectors see the new
        // value at once.
        _state.value = next
    }

    private fun load(): ReminderPrefs {
        val defaults = ReminderPrefs()
        return ReminderPrefs(
            remindersEnabled = prefs.getBoolean("reminders", defaults.remindersEnabled),
            leadMinutes = prefs.getInt("lead", defaults.leadMinutes),
            digestEnabled = prefs.getBoolean("digest", defaults.digestEnabled),
            newOrderAlerts = prefs.getBoolean("alerts", defaults.newOrderAlerts),
        )
    }

    companion object {
        /** Варианты времени напоминания (в минутах) для выбора в настройках. */
        val LEAD_OPTIONS = listOf(15, 30, 60, 120, 24 * 60)
    }
}
