/*
 * Keeps the signed-in session and a cached window of orders for that session's site, and publishes
 * both as state flows. Every server call first needs a current session and runs inside guarded,
 * which wipes local state when the server reports an expired session. Calls that change an order
 * merge the returned order into the cached snapshot one at a time. store writes each snapshot to a
 * per-site JSON file before publishing it. Login replaces the session and drops the snapshot,
 * while logout clears both.
 */
package ru.r28.msh.data

import android.content.Context
import android.os.Build
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

/** Owns the login session and the per-site offline orders cache. */
class MshRepository(context: Context) {
    private val appContext = context.applicationContext
    private val sessions = SessionStore(appContext, SecureStore(appContext))
    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope, and the scope is used
     * only for the background logout call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    private val _session = MutableStateFlow(sessions.load())
    val session: StateFlow<Session?> = _session.asStateFlow()

    /**
     * readSnapshot reads _session.value, so this initializer must stay below _session. A missing
     * or unparsable file starts the flow at null.
     */
    private val _snapshot = MutableStateFlow(readSnapshot())
    val snapshot: StateFlow<OrdersSnapshot?> = _snapshot.asStateFlow()
    /** Patches run one at a time, so each starts from the snapshot that the one before stored. */
    private val patching = Mutex()

    suspend fun login(site: SiteEntry, login: String, password: String) {
        val api = client(site, token = null)
        val response = api.login(login.trim(), password, deviceName())
        val next = Session(site, response.token, response.staff, response.site)
        // The snapshot is nulled before the new session is published, so observers of the new
        // session never see orders cached for the previous one.
        sessions.save(next)
        _snapshot.value = null
        _session.value = next
    }

    fun logout() {
        val current = _session.value ?: return
        // Local state is cleared before the network logout, so signing out does not wait for the
        // server. Any failure of the remote call is swallowed by runCatching.
        clearLocal(current)
        scope.launch { runCatching { client(current.site, current.token).logout() } }
    }

    suspend fun refreshOrders(): OrdersSnapshot {
        val current = requireSession()
        // The date window is computed in the site's own timezone, not the device's. It runs from
        // 30 days before the site's today to 60 days after it.
        val today = LocalDate.now(ZoneId.of(current.meta.timezone))
        val response = guarded(current) { client(current).orders(today.minusDays(30), today.plusDays(60)) }
        val next = OrdersSnapshot(
            siteId = current.site.id,
            from = response.from,
            to = response.to,
            fetchedAtMillis = System.currentTimeMillis(),
            orders = response.orders,
        )
        // store skips silently if the session has switched site or ended meanwhile, but the
        // fetched snapshot is still returned to the caller.
        store(next)
        return next
    }

    suspend fun changeStatus(id: Int, status: String, paidAmount: Double? = null, paymentMethod: String? = null): StatusResponse {
        val current = requireSession()
        val response = guarded(current) { client(current).setStatus(id, status, paidAmount, paymentMethod) }
        // The cache is patched only after the server accepts the change. If no snapshot is loaded,
        // nothing is cached.
        patch(response.order)
        return response
    }

    suspend fun createOrder(order: NewOrder): Order {
        val current = requireSession()
        val response = guarded(current) { client(current).createOrder(order) }
        patch(response.order)
        return response.order
    }

    suspend fun clients(query: String = ""): List<ClientSummary> =
        withSession { client(it).clients(query).clients }

    suspend fun clientCard(id: Int): ClientCard =
        withSession { client(it).client(id) }

    suspend fun updateClient(id: Int, name: String? = null, notes: String? = null, allergies: String? = null, tags: List<String>? = null): ClientCard =
        withSession { client(it).updateClient(id, name, notes, allergies, tags) }

    suspend fun financeSummary(from: LocalDate, to: LocalDate, group: String): FinanceSummary =
        withSession { client(it).financeSummary(from, to, group) }

    suspend fun transactions(from: LocalDate, to: LocalDate, type: String? = null): List<Transaction> =
        withSession { client(it).transactions(from, to, type).transactions }

    suspend fun categories(): List<ExpenseCategory> =
        withSession { client(it).categories().categories }

    suspend fun createCategory(name: String): ExpenseCategory =
        withSession { client(it).createCategory(name).category }

    suspend fun createTransaction(type: String, amount: Double, occurredOn: LocalDate, categoryId: Int?, note: String): Transaction =
        withSession { client(it).createTransaction(type, amount, occurredOn, categoryId, note).transaction }

    suspend fun updateTransaction(id: Int, amount: Double, occurredOn: LocalDate, categoryId: Int?, note: String): Transaction =
        withSession { client(it).updateTransaction(id, amount, occurredOn, categoryId, note).transaction }

    suspend fun deleteTransaction(id: Int) {
        withSession { client(it).deleteTransaction(id) }
    }

    suspend fun recurring(): List<RecurringExpense> =
        withSession { client(it).recurring().recurring }

    suspend fun createRecurring(amount: Double, dayOfMonth: Int, categoryId: Int?, note: String, startOn: LocalDate): RecurringExpense =
        withSession { client(it).createRecurring(amount, dayOfMonth, categoryId, note, startOn).recurring }

    suspend fun deleteRecurring(id: Int) {
        withSession { client(it).deleteRecurring(id) }
    }

    private suspend fun <T> withSession(block: suspend (Session) -> T): T {
        val current = requireSession()
        return guarded(current) { block(current) }
    }

    /**
     * Fails locally with a 401 ApiException, without any network call.
     */
    private fun requireSession(): Session =
        _session.value ?: throw ApiException(401, "unauthorized", "Требуется вход")

    private suspend fun <T> guarded(current: Session, block: suspend () -> T): T = try {
        block()
    } catch (e: ApiException) {
        // Local state is cleared only for session-expiry errors, and the exception is always
        // rethrown.
        if (e.isSessionExpired) clearLocal(current)
        throw e
    }

    private fun clearLocal(current: Session) {
        sessions.clear()
        snapshotFile(current.site.id).delete()
        _snapshot.value = null
        _session.value = null
    }

    private suspend fun patch(order: Order) = patching.withLock {
        val current = _snapshot.value ?: return@withLock
        // For cached ids [3, 7], a returned order with id 7 replaces the old one in place, while
        // id 9 is appended to give [3, 7, 9].
        val next = if (current.orders.any { it.id == order.id }) {
            current.orders.map { if (it.id == order.id) order else it }
        } else current.orders + order
        store(current.copy(orders = next))
    }

    private suspend fun store(snapshot: OrdersSnapshot) {
        // Drops snapshots that belong to a site other than the current session's, including when
        // there is no session.
        if (_session.value?.site?.id != snapshot.siteId) return
        withContext(Dispatchers.IO) {
            // The file is written before the flow is updated, so a failed write throws and leaves
            // the published snapshot unchanged.
            snapshotFile(snapshot.siteId).writeText(mshJson.encodeToString(OrdersSnapshot.serializer(), snapshot))
        }
        _snapshot.value = snapshot
    }

    private fun readSnapshot(): OrdersSnapshot? {
        val current = _session.value ?: return null
        val file = snapshotFile(current.site.id)
        if (!file.exists()) return null
        return runCatching { mshJson.decodeFromString(OrdersSnapshot.serializer(), file.readText()) }.getOrNull()
    }

    private fun snapshotFile(siteId: String) = File(appContext.filesDir, "orders_$siteId.json")
    /**
     * The token is captured once per client, and every call builds a new MshApiClient that shares
     * the single OkHttpClient.
     */
    private fun client(site: SiteEntry, token: String?) = MshApiClient(site.apiBase, { token }, http)
    private fun client(session: Session) = client(session.site, session.token)
    /**
     * trim removes the stray space when either Build field is blank.
     */
    private fun deviceName() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
