/*
 * Persists one boolean flag in a private SharedPreferences file; setOk writes it asynchronously.
 */
package tv.zenvilio.litriptv

import android.content.Context

object AuthPrefs {
    private const val PREFS = "litriptv_prefs"
    private const val KEY_OK = "auth_ok"

    /**
     * Returns false until setOk has stored a value.
     */
    fun isOk(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OK, false)

    fun setOk(ctx: Context, ok: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_OK, ok)
            .apply()
    }
}
