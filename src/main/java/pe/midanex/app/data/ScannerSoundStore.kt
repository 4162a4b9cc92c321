/*
 * Reads and writes one boolean in the private "maki_scanner" SharedPreferences file.
 */
package pe.midanex.app.data

import android.content.Context
import android.content.SharedPreferences

/** Preferencia local: sonido del scanner activado o no. */
class ScannerSoundStore(context: Context) {
    private val prefs = context.getSharedPreferences("maki_scanner", Context.MODE_PRIVATE)

    /**
     * Defaults to true when never set; writes use apply, so they persist asynchronously.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(value) {
            prefs.edit().putBoolean(KEY_SOUND, value).apply()
        }

    private companion object {
        const val KEY_SOUND = "sound_enabled"
    }
}
