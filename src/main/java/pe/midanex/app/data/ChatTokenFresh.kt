package pe.midanex.app.data

/** Devuelve tal cual el token vigente recibido. */
internal suspend fun chatTokenFresh(token: String): String = token
