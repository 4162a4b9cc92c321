package pe.midanex.app.data

import pe.midanex.app.BuildConfig

/**
 * The API base URL. The system property "maki.api.base.url" is read at each use and wins over
 * BuildConfig.API_BASE_URL, so tests and runs can point the app at a stand-in server.
 */
object AppConfig {
    val API_BASE_URL: String
        get() = System.getProperty("maki.api.base.url") ?: BuildConfig.API_BASE_URL
}
