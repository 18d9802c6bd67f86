// Stand-in for the studio website's JSON API, used by tests and the start command:
// a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 serving every call of MshApiClient
// from the in-memory SiteState.
package ru.r28.msh.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The site's API under /api/v1/. Tests and the start command run it in-process:
 * `val site = SiteServer().start()`, point the app at [apiBase], `site.stop()` at the end.
 * The direct accessors change the state the way a client on the website would.
 */
class SiteServer(seed: String = defaultSeed(), clock: Clock = Clock.systemUTC()) {
    val state = SiteState(seed, clock)
    private var http: HttpServer? = null
    /** "METHOD path?query" of every request, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Milliseconds to hold the answer to a request, by its URI, for tests of late answers. */
    var delay: (String) -> Long = { 0 }

    val apiBase: String get() = "http://127.0.0.1:${http?.address?.port ?: error("not started")}$BASE"

    /** Port of the first start: a stopped server starts again at the same address. */
    private var port = 0

    fun start(): SiteServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext(BASE) { handle(it) }
        // A held answer must not hold the others.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        http = server
        port = server.address.port
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    // ── What a client does on the website ────────────────────────────

    /** A booking request from the website's form; answers its id. */
    fun addBooking(
        name: String, phone: String, date: LocalDate, times: List<String>, itemIds: List<String>,
        email: String = "", comment: String = "", contactMethod: String? = null,
    ): Int = synchronized(state) {
        state.book(name, phone, email, date, times, itemIds, comment, null, contactMethod).id
    }

    fun confirmByClient(id: Int) = synchronized(state) { state.setStatus(id, CONFIRMED, null, null); Unit }
    fun cancelByClient(id: Int) = synchronized(state) { state.setStatus(id, CANCELED, null, null); Unit }
    fun moveBooking(id: Int, date: LocalDate, times: List<String>) = synchronized(state) { state.move(id, date, times); Unit }

    // ── For assertions ───────────────────────────────────────────────

    fun today(): LocalDate = state.today()
    fun booking(id: Int): Booking = synchronized(state) { state.booking(id) }
    fun bookings(): List<Booking> = synchronized(state) { state.bookings.toList() }
    fun transactions(): List<Tx> = synchronized(state) { state.writeRecurring(); state.transactions.toList() }
    fun tokens(): Set<String> = synchronized(state) { state.tokens.keys.toSet() }

    // ── HTTP ─────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        Thread.sleep(delay(ex.requestURI.toString()))
        val (status, body) = try {
            200 to synchronized(state) { route(ex) }
        } catch (e: SiteError) {
            e.status to errorJson(e.code, e.message.orEmpty())
        } catch (e: Exception) {
            500 to errorJson("server_error", "Ошибка сервера: $e")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement = with(state) {
        val method = ex.requestMethod
        val uri = ex.requestURI
        requests += "$method ${uri.rawPath.removePrefix(BASE)}${uri.rawQuery?.let { "?$it" }.orEmpty()}"
        val seg = uri.rawPath.removePrefix(BASE).trim('/').split('/')
        // Numeric segments become "#": "orders/12/status" → "orders/#/status".
        val key = method + " " + seg.joinToString("/") { if (it.isNotEmpty() && it.all(Char::isDigit)) "#" else it }
        val id = seg.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = readBody(ex)

        if (key == "POST auth/login") {
            val (token, staff) = login(body.str("login").orEmpty(), body.str("password").orEmpty())
            return buildJsonObject { put("token", token); put("staff", staffJson(staff)); put("site", meta) }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val staff = staffFor(token)
        writeRecurring()

        when (key) {
            "POST auth/logout" -> { tokens.remove(token); OK }
            "GET meta" -> buildJsonObject {
                put("staff", staffJson(staff))
                put("site", meta)
                put("server_time", serverTime())
            }
            "GET orders" -> {
                val (from, to) = range(query)
                buildJsonObject {
                    put("from", from.toString())
                    put("to", to.toString())
                    put("server_time", serverTime())
                    putJsonArray("orders") {
                        bookings.filter { it.date in from..to }.sortedBy { it.intervals.first().start }
                            .forEach { add(orderJson(it)) }
                    }
                }
            }
            "POST orders" -> {
                val date = body.date("date") ?: throw SiteError(422, "validation", "Укажите дату.")
                val booking = book(
                    body.str("name").orEmpty(), body.str("phone").orEmpty(), body.str("email").orEmpty(), date,
                    body.strings("slot_times"), body.strings("item_ids"), body.str("comment").orEmpty(),
                    body.num("total_price"),
                )
                buildJsonObject { put("order", orderJson(booking)) }
            }
            "POST orders/#/status" -> {
                val status = body.str("status") ?: throw SiteError(422, "validation", "Укажите статус.")
                val notification = setStatus(id, status, body.num("paid_amount"), body.str("payment_method"))
                buildJsonObject { put("order", orderJson(booking(id))); put("notification", notification) }
            }
            "GET clients" -> buildJsonObject {
                putJsonArray("clients") { findClients(query["query"].orEmpty()).forEach { add(clientSummaryJson(it)) } }
            }
            "GET clients/#" -> clientCardJson(client(id))
            "PUT clients/#" -> {
                val c = client(id)
                body.str("name")?.let {
                    if (it.isBlank()) throw SiteError(422, "validation", "Имя клиента не может быть пустым.")
                    c.name = it.trim()
                }
                body.str("notes")?.let { c.notes = it.trim() }
                body.str("allergies")?.let { c.allergies = it.trim() }
                if (body["tags"] is JsonArray) c.tags = body.strings("tags").map { it.trim() }.filter { it.isNotEmpty() }
                clientCardJson(c)
            }
            "GET finance/summary" -> {
                val (from, to) = range(query)
                financeSummaryJson(from, to, query["group"] ?: "day")
            }
            "GET transactions" -> {
                val (from, to) = range(query)
                val type = query["type"]
                buildJsonObject {
                    put("from", from.toString())
                    put("to", to.toString())
                    putJsonArray("transactions") {
                        transactions.filter { it.occurredOn in from..to && (type == null || it.type == type) }
                            .sortedWith(compareByDescending<Tx> { it.occurredOn }.thenByDescending { it.id })
                            .forEach { add(txJson(it)) }
                    }
                }
            }
            "POST transactions" -> {
                val tx = addTransaction(
                    body.str("type").orEmpty(), body.num("amount") ?: 0.0,
                    body.date("occurred_on") ?: today(), body.int("category_id"), body.str("note").orEmpty(),
                )
                buildJsonObject { put("transaction", txJson(tx)) }
            }
            "PUT transactions/#" -> {
                val tx = tx(id)
                updateTransaction(tx, body.num("amount"), body.date("occurred_on"), body.int("category_id"),
                    "category_id" in body, body.str("note"))
                buildJsonObject { put("transaction", txJson(tx)) }
            }
            "DELETE transactions/#" -> { deleteTransaction(id); OK }
            "GET finance/categories" -> buildJsonObject {
                putJsonArray("categories") { categories.forEach { add(categoryJson(it)) } }
            }
            "POST finance/categories" -> buildJsonObject { put("category", categoryJson(addCategory(body.str("name").orEmpty()))) }
            "GET finance/recurring" -> buildJsonObject {
                putJsonArray("recurring") { recurring.forEach { add(recurringJson(it)) } }
            }
            "POST finance/recurring" -> {
                val r = addRecurring(
                    body.num("amount") ?: 0.0, body.int("day_of_month") ?: 0, body.int("category_id"),
                    body.str("note").orEmpty(), body.date("start_on") ?: today(),
                )
                buildJsonObject { put("recurring", recurringJson(r)) }
            }
            "DELETE finance/recurring/#" -> { disableRecurring(id); OK }
            else -> throw SiteError(404, "not_found", "Нет такого адреса: $method /${seg.joinToString("/")}.")
        }
    }

    private fun range(query: Map<String, String>): Pair<LocalDate, LocalDate> {
        fun date(name: String) = query[name]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: throw SiteError(422, "validation", "Укажите $name датой ГГГГ-ММ-ДД.")
        val from = date("from")
        val to = date("to")
        if (to < from) throw SiteError(422, "validation", "Конец периода раньше начала.")
        return from to to
    }

    private fun readBody(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().decodeToString()
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: throw SiteError(400, "bad_request", "Тело запроса — не JSON-объект.")
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun JsonObject.num(key: String): Double? = str(key)?.let {
        it.toDoubleOrNull() ?: throw SiteError(422, "validation", "$key: нужно число.")
    }

    private fun JsonObject.int(key: String): Int? = num(key)?.toInt()

    private fun JsonObject.date(key: String): LocalDate? = str(key)?.let {
        runCatching { LocalDate.parse(it) }.getOrNull() ?: throw SiteError(422, "validation", "$key: нужна дата ГГГГ-ММ-ДД.")
    }

    private fun JsonObject.strings(key: String): List<String> =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()

    companion object {
        const val BASE = "/api/v1/"
        private val OK = buildJsonObject { put("ok", true) }

        /** seed.json from the test classpath. */
        fun defaultSeed(): String =
            SiteServer::class.java.getResource("/seed.json")?.readText() ?: error("seed.json is not on the classpath")
    }
}
