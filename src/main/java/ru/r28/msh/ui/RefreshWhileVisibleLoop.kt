package ru.r28.msh.ui

import kotlinx.coroutines.delay

import ru.r28.msh.ui.orders.OrdersViewModel

private const val REFRESH_INTERVAL_MS = 60_000L

/**
 * Автообновление списка: каждые 60 с тихо обновляет записи, пока корутина
 * не отменена.
 */
internal suspend fun refreshWhileVisibleLoop(vm: OrdersViewModel) {
    // This loop never ends by itself. It stops only when the coroutine is cancelled at delay, or
    // inside refreshQuietly if that suspends.
    while (true) {
        // The refresh runs first, so one happens right away on start and then every 60 seconds.
        vm.refreshQuietly()
        delay(REFRESH_INTERVAL_MS)
    }
}
