package ru.r28.msh.data

import android.content.Context

/** Сессия между запусками: JSON в приватных настройках, токен — через [SecureStore]. */
class SessionStore(context: Context, private val secure: SecureStore) {
    private val prefs = context.getSharedPreferences("msh_session", Context.MODE_PRIVATE)

    /** Сохранённая сессия; null, если её нет, нет токена или JSON не читается. */
    fun load(): Session? {
        val json = prefs.getString(KEY_SESSION, null) ?: return null
        // A saved JSON with no stored token counts as no session, because the JSON never holds the
        // token.
        val token = secure.token ?: return null
        // A JSON that no longer decodes gives null instead of throwing.
        return runCatching { mshJson.decodeFromString(Session.serializer(), json) }.getOrNull()
            ?.copy(token = token)
    }

    fun save(session: Session) {
        // The token is written to SecureStore here. The encoded JSON leaves it out because the
        // field is @Transient.
        secure.token = session.token
        prefs.edit().putString(KEY_SESSION, mshJson.encodeToString(Session.serializer(), session)).apply()
    }

    fun clear() {
        secure.token = null
        prefs.edit().remove(KEY_SESSION).apply()
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}
