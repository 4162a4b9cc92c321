package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo para iniciar una llamada de grupo; kind is "audio" or "video".
 */
@Serializable
data class GroupCallStartBody(
    @SerialName("conversation_id") val conversationId: String,
    val kind: String,
)
