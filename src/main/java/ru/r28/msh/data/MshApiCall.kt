package ru.r28.msh.data

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Generic request funnel: `reified` so a caller can decode the response into
// any type without naming a serializer. `body` is sent as-is for non-GET
// requests, or as an empty JSON object when absent.
internal suspend inline fun <reified T> MshApiClient.call(
    path: String,
    auth: Boolean,
    method: String,
    body: JsonObject?,
): T = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url(base + path)
        .header("Accept", "application/json")
    // Only attach a token when one is actually present.
    if (auth) token()?.let { req.header("Authorization", "Bearer $it") }

    if (method == "GET") {
        req.get()
    } else {
        // Non-GET methods always carry a JSON body, because OkHttp rejects POST/PUT/PATCH without
        // one.
        req.method(method, (body ?: JsonObject(emptyMap())).toString().toRequestBody(MshApiClient.JSON_TYPE))
    }

    val text = try {
        // `use` closes the response even when errorFrom throws, so the connection is released on
        // every path.
        http.newCall(req.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A non-2xx status becomes the error built by errorFrom from the code and raw body, so
            // callers never decode a failure payload as T.
            if (!response.isSuccessful) throw errorFrom(response.code, raw)
            raw
        }
    } catch (e: IOException) {
        // Transport failure (bad host, dropped connection, ...): wrap it.
        Log.w("MshApi", "$method $path failed: $e")
        throw NetworkException(e)
    }

    // A caller declaring `Unit` never looks at the response body, so it is
    // not decoded at all.
    @Suppress("UNCHECKED_CAST")
    if (T::class == Unit::class) return@withContext Unit as T
    // Decoding uses mshJson's own module so contextual serializers registered there resolve.
    mshJson.decodeFromString(mshJson.serializersModule.serializer<T>(), text)
}
