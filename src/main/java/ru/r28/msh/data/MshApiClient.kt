/*
 * Wraps a JSON HTTP API for orders, clients and finance. Each public suspend method builds a
 * relative path and an optional JSON body, then passes them to the private call helper. That
 * helper attaches the bearer token, runs the request on the IO dispatcher, and turns non-success
 * replies into ApiException through errorFrom. Successful bodies are decoded with mshJson into the
 * requested result type. The token lambda is read again for every request, so a newly stored token
 * takes effect on the next call.
 */
package ru.r28.msh.data

import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MshApiClient(
    apiBase: String,
    internal val token: () -> String?,
    internal val http: OkHttpClient,
) {
    internal val base = apiBase.trimEnd('/') + "/"

    /** Общая обёртка запроса: выполняется на Dispatchers.IO, сетевые ошибки оборачиваются в NetworkException. */
    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        auth: Boolean = true,
        body: JsonObject? = null,
    ): T = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(base + path).header("Accept", "application/json")
        // When the token lambda returns null, the request is still sent, just without an
        // Authorization header.
        if (auth) token()?.let { builder.header("Authorization", "Bearer $it") }
        // GET уходит без тела, остальные методы — с JSON-телом (пустой объект, если тела нет).
        if (method == "GET") {
            builder.get()
        } else {
            // A non-GET call without a body still sends "{}" with the JSON media type. Logout,
            // DELETE and the other bodyless calls rely on this.
            builder.method(method, (body ?: JsonObject(emptyMap()))
                .toString().toRequestBody(JSON_TYPE))
        }
        try {
            http.newCall(builder.build()).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // The whole body is read before the status check so that errorFrom can parse the
                // server's error object. The exception is thrown inside use, so the response is
                // still closed.
                if (!resp.isSuccessful) throw errorFrom(resp.code, raw)
                // Для Unit тело ответа не разбирается.
                if (T::class.java == Unit::class.java) Unit as T
                else mshJson.decodeFromString<T>(raw)
            }
        } catch (e: IOException) {
            // Only IOException is logged and wrapped here. A JSON decoding failure from
            // kotlinx.serialization is not an IOException, so it reaches the caller unchanged.
            Log.w("MshApi", "$method $path failed: $e")
            throw NetworkException(e)
        }
    }

    suspend fun login(login: String, password: String, deviceName: String): LoginResponse =
        call("POST", "auth/login", auth = false, body = buildJsonObject {
            put("login", login)
            put("password", password)
            put("device_name", deviceName)
        })

    suspend fun logout() = call<Unit>("POST", "auth/logout")

    suspend fun meta(): MetaResponse = call("GET", "meta")

    suspend fun orders(from: LocalDate, to: LocalDate): OrdersResponse =
        call("GET", "orders?from=$from&to=$to")

    suspend fun createOrder(order: NewOrder): OrderResponse =
        call("POST", "orders",
            body = mshJson.encodeToJsonElement(NewOrder.serializer(), order) as JsonObject)

    suspend fun setStatus(
        id: Int,
        status: String,
        paidAmount: Double? = null,
        paymentMethod: String? = null,
    ): StatusResponse = call("POST", "orders/$id/status", body = buildJsonObject {
        put("status", status)
        // Null arguments leave their keys out of the body entirely rather than sending JSON null.
        paidAmount?.let { put("paid_amount", it) }
        paymentMethod?.let { put("payment_method", it) }
    })

    suspend fun clients(query: String = ""): ClientsResponse {
        // A blank query requests plain "clients". Otherwise the query is trimmed and form-encoded,
        // so " red rose " becomes "?query=red+rose".
        val path = "clients" + if (query.isBlank()) "" else
            "?query=" + URLEncoder.encode(query.trim(), "UTF-8")
        return call("GET", path)
    }

    suspend fun client(id: Int): ClientCard = call("GET", "clients/$id")

    suspend fun updateClient(
        id: Int,
        name: String? = null,
        notes: String? = null,
        allergies: String? = null,
        tags: List<String>? = null,
    ): ClientCard = call("PUT", "clients/$id", body = buildJsonObject {
        name?.let { put("name", it) }
        notes?.let { put("notes", it) }
        allergies?.let { put("allergies", it) }
        // A null tags argument omits the key, while an empty list sends "tags": [].
        tags?.let { t -> putJsonArray("tags") { t.forEach { add(it) } } }
    })

    suspend fun financeSummary(from: LocalDate, to: LocalDate, group: String): FinanceSummary =
        call("GET", "finance/summary?from=$from&to=$to&group=$group")

    suspend fun transactions(
        from: LocalDate,
        to: LocalDate,
        type: String? = null,
    ): TransactionsResponse {
        // The type filter is added only when it is non-null, and it is not encoded.
        val q = if (type == null) "" else "&type=$type"
        return call("GET", "transactions?from=$from&to=$to$q")
    }

    suspend fun categories(): CategoriesResponse = call("GET", "finance/categories")

    suspend fun createCategory(name: String): CategoryResponse =
        call("POST", "finance/categories", body = buildJsonObject { put("name", name) })

    suspend fun createTransaction(
        type: String,
        amount: Double,
        occurredOn: LocalDate,
        categoryId: Int?,
        note: String,
    ): TransactionResponse = call("POST", "transactions", body = buildJsonObject {
        put("type", type)
        put("amount", amount)
        put("occurred_on", occurredOn.toString())
        // A null categoryId is still written, as an explicit JSON null, because put accepts a
        // nullable number.
        put("category_id", categoryId)
        put("note", note)
    })

    suspend fun updateTransaction(
        id: Int,
        amount: Double? = null,
        occurredOn: LocalDate? = null,
        categoryId: Int? = null,
        note: String? = null,
    ): TransactionResponse = call("PUT", "transactions/$id", body = buildJsonObject {
        amount?.let { put("amount", it) }
        occurredOn?.let { put("occurred_on", it.toString()) }
        // category_id передаётся всегда, в том числе как явный null.
        put("category_id", categoryId)
        note?.let { put("note", it) }
    })

    suspend fun deleteTransaction(id: Int) = call<Unit>("DELETE", "transactions/$id")

    suspend fun recurring(): RecurringResponse = call("GET", "finance/recurring")

    suspend fun createRecurring(
        amount: Double,
        dayOfMonth: Int,
        categoryId: Int?,
        note: String,
        startOn: LocalDate,
    ): RecurringOneResponse = call("POST", "finance/recurring", body = buildJsonObject {
        put("amount", amount)
        put("day_of_month", dayOfMonth)
        put("category_id", categoryId)
        put("note", note)
        put("start_on", startOn.toString())
    })

    suspend fun deleteRecurring(id: Int) = call<Unit>("DELETE", "finance/recurring/$id")

    /** Разбирает тело ошибки {"error":{"code","message"}}; если не вышло — общее сообщение с кодом статуса. */
    internal fun errorFrom(status: Int, raw: String): ApiException {
        // Any parse failure or missing error object yields null and triggers the fallback. For
        // example, status 502 with an HTML body gives code "http_502".
        val body = runCatching { mshJson.decodeFromString<ErrorResponse>(raw).error }.getOrNull()
        return if (body != null) ApiException(status, body.code, body.message)
        else ApiException(status, "http_$status", "Сайт вернул ошибку ($status)")
    }

    internal companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
