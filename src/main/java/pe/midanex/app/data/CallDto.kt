package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Llamada 1:1 o de grupo; status is "ringing", "active", "ended", ...
 */
@Serializable
data class CallDto(
    val id: String,
    val kind: String = "audio",
    val status: String,
    val peer: ChatPeerDto,
    val mine: Boolean = false,
)
