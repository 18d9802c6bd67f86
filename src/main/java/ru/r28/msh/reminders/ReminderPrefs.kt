package ru.r28.msh.reminders

/** Пользовательские настройки напоминаний. */
data class ReminderPrefs(
    /** Общий переключатель напоминаний о записях. */
    val remindersEnabled: Boolean = true,
    /** За сколько минут до встречи напоминать — один вариант на все записи. */
    val leadMinutes: Int = 60,
    /** Утренняя сводка сегодняшнего дня на телефоне. */
    val digestEnabled: Boolean = true,
    /** Оповещение о новых записях. */
    val newOrderAlerts: Boolean = true,
)
