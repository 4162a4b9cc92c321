package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Cuerpo para iniciar una llamada; kind is "audio" or "video".
 */
@Serializable
data class StartCallBody(
    val kind: String,
)
