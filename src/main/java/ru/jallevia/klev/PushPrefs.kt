package ru.jallevia.klev

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the native push opt-in, its API token and the last seen id.
 */
object PushPrefs {
    private const val NAME = "klev_push"
    const val KEY_ENABLED = "enabled"
    const val KEY_TOKEN = "api_token"
    const val KEY_LAST_ID = "last_id"
    /** Extra on a launch intent carrying a URL to open on notification tap. */
    const val EXTRA_URL = "klev_push_url"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)
    /**
     * Reads return an empty string when unset, trimmed like on save.
     */
    fun apiToken(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, "").orEmpty().trim()
    fun lastId(ctx: Context): String = prefs(ctx).getString(KEY_LAST_ID, "").orEmpty().trim()

    fun saveLastId(ctx: Context, id: String) {
        prefs(ctx).edit().putString(KEY_LAST_ID, id.trim()).apply()
    }

    /**
     * Both values are written in one editor, so they land together.
     */
    fun enable(ctx: Context, token: String) {
        prefs(ctx).edit()
            .putBoolean(KEY_ENABLED, true)
            .putString(KEY_TOKEN, token.trim())
            .apply()
    }

    /**
     * The token is removed but last_id is kept, so enabling again needs a token.
     */
    fun disable(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean(KEY_ENABLED, false)
            .remove(KEY_TOKEN)
            .apply()
    }
}
