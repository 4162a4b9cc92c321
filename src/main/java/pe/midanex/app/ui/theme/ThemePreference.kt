package pe.midanex.app.ui.theme

import android.content.Context

/**
 * Modo oscuro elegido por el usuario. Sin elección guardada, read devuelve null y se sigue el
 * tema del sistema.
 */
object ThemePreference {
    private const val PREFS = "maki_theme"
    private const val KEY_DARK = "dark"

    fun read(context: Context): Boolean? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return if (prefs.contains(KEY_DARK)) prefs.getBoolean(KEY_DARK, false) else null
    }

    fun write(context: Context, dark: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DARK, dark).apply()
    }
}
