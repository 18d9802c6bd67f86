package ru.r28.msh.reminders

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.r28.msh.MshApp
import ru.r28.msh.domain.detectChanges

/**
 * Фоновый опрос сайта через системный JobScheduler: раз в ~15 минут при наличии сети
 * обновляет заказы и сообщает, что изменилось с прошлого снимка.
 */
class OrdersPollWorker : JobService() {

    /**
     * SupervisorJob keeps the scope alive after a failed poll. IO is used because the poll makes
     * network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            poll(applicationContext)
            // false: this run is finished and is not retried with backoff.
            jobFinished(params, false)
        }
        // true: the job stays active until jobFinished is called from the coroutine.
        return true
    }

    /** Прерванный опрос повторится в следующий период. */
    override fun onStopJob(params: JobParameters): Boolean = false

    override fun onDestroy() {
        // Cancels a poll that is still running when the system destroys the service.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 1001
        /**
         * 15 minutes, the shortest period JobScheduler accepts for periodic jobs.
         */
        private const val PERIOD_MS = 15 * 60_000L

        /** Включить периодический опрос (если ещё не стоит) или снять его. */
        fun sync(context: Context, enabled: Boolean) {
            val jobs = context.getSystemService(JobScheduler::class.java)
            if (!enabled) {
                // Cancelling an id that is not scheduled does nothing.
                jobs.cancel(JOB_ID)
                return
            }
            // Повторная постановка сбросила бы отсчёт периода — уже стоящую не трогаем.
            if (jobs.getPendingJob(JOB_ID) != null) return
            jobs.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, OrdersPollWorker::class.java))
                    .setPeriodic(PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build(),
            )
        }

        /** Один опрос сразу (кнопка в настройках). */
        fun runNow(context: Context) {
            // This scope is not tied to the caller, so the poll outlives the settings screen, and
            // nothing cancels it.
            CoroutineScope(Dispatchers.IO).launch { poll(context.applicationContext) }
        }

        /**
         * Без сессии или без снимка в кэше сравнивать не с чем — молчим. Неудачный запрос тоже
         * ничего не сообщает, снимок в кэше остаётся прежним.
         */
        internal suspend fun poll(context: Context) {
            val container = (context.applicationContext as MshApp).container
            val repository = container.repository
            if (repository.session.value == null) return
            // The snapshot is read before refreshOrders, so the comparison is against the state
            // from the previous poll.
            val before = repository.snapshot.value ?: return
            val after = try {
                repository.refreshOrders()
            } catch (e: Exception) {
                Log.w("OrdersPoll", "poll failed: $e")
                return
            }
            // Each detected change becomes its own notification.
            detectChanges(before, after.orders).forEach(container.notifier::showChange)
        }
    }
}
