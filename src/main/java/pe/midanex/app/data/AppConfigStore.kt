package pe.midanex.app.data

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Caché en SharedPreferences del último [AppConfigDto] guardado, junto con la hora en que se guardó.
 */
class AppConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("maki_app_config", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored, so cached JSON with extra fields still decodes instead of becoming
     * null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun save(config: AppConfigDto) {
        // Config and timestamp go in one edit, so they are written together.
        prefs.edit()
            .putString(KEY_JSON, json.encodeToString(AppConfigDto.serializer(), config))
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /** Última config cacheada si tiene menos de [maxAgeMillis]; null si no hay caché o está vencida. */
    fun loadFresh(maxAgeMillis: Long): AppConfigDto? {
        val raw = prefs.getString(KEY_JSON, null) ?: return null
        val at = prefs.getLong(KEY_AT, 0L)
        // A missing timestamp reads as 0, so the cache counts as expired. A clock set back gives a
        // negative age, which counts as fresh.
        if (System.currentTimeMillis() - at > maxAgeMillis) return null
        return decode(raw)
    }

    /** Última config cacheada, sin importar su edad; null si no hay caché. */
    fun loadAny(): AppConfigDto? = prefs.getString(KEY_JSON, null)?.let { decode(it) }

    /** null si el JSON guardado no se puede decodificar. */
    private fun decode(raw: String): AppConfigDto? =
        runCatching { json.decodeFromString(AppConfigDto.serializer(), raw) }.getOrNull()

    private companion object {
        const val KEY_JSON = "config_json"
        const val KEY_AT = "config_saved_at"
    }
}
