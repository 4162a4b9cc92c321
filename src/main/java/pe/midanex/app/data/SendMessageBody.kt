package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo de un mensaje nuevo; media fields are null for text.
 */
@Serializable
data class SendMessageBody(
    @SerialName("client_msg_id") val clientMsgId: String,
    val body: String,
    val kind: String = "text",
    @SerialName("media_key") val mediaKey: String? = null,
    @SerialName("media_width") val mediaWidth: Int? = null,
    @SerialName("media_height") val mediaHeight: Int? = null,
    @SerialName("media_duration_ms") val mediaDurationMs: Int? = null,
    @SerialName("reply_to_id") val replyToId: String? = null,
)
