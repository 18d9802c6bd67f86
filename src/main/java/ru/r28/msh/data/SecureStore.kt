package ru.r28.msh.data

import android.content.Context

/** Токен входа в приватных настройках приложения (Android Keystore не используется). */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("msh_secure", Context.MODE_PRIVATE)

    /** null — токена нет; запись null его стирает. */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            // apply() writes to disk in the background, but a read right after it already sees the
            // new value.
            prefs.edit().apply { if (value == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, value) }.apply()
        }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
