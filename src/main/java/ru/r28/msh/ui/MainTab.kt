package ru.r28.msh.ui

import androidx.compose.ui.graphics.vector.ImageVector

import ru.r28.msh.ui.components.Ph

/**
 * Пять вкладок главного экрана: заголовок раздела, обычная иконка и иконка
 * активной вкладки.
 */
enum class MainTab(val title: String, val icon: ImageVector, val activeIcon: ImageVector) {
    /**
     * The declaration order is the order of the tabs. activeIcon is the filled variant of icon.
     */
    TODAY("Сегодня", Ph.sunHorizon, Ph.sunHorizonFill),
    SCHEDULE("Расписание", Ph.calendarBlank, Ph.calendarBlankFill),
    ORDERS("Записи", Ph.listChecks, Ph.listChecksFill),
    CLIENTS("Клиенты", Ph.users, Ph.usersFill),
    FINANCE("Деньги", Ph.wallet, Ph.walletFill),
}
