/*
 * Lazily builds one shared EpgRepository behind a volatile field and double-checked locking.
 */
package tv.zenvilio.litriptv

import android.content.Context

object EpgStore {
    @Volatile private var repo: EpgRepository? = null
    fun get(ctx: Context): EpgRepository =
        repo ?: synchronized(this) { repo ?: EpgRepository(ctx.applicationContext).also { repo = it } }
}
