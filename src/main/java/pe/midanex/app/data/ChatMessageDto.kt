package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mensaje de chat. createdAt is ISO-8601 text, so it sorts as text. pending and failed are
 * local send states; the server never sets them.
 */
@Serializable
data class ChatMessageDto(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("sender_name") val senderName: String? = null,
    @SerialName("client_msg_id") val clientMsgId: String = "",
    val body: String = "",
    val kind: String = "text",
    @SerialName("created_at") val createdAt: String,
    @SerialName("media_url") val mediaUrl: String? = null,
    @SerialName("media_width") val mediaWidth: Int? = null,
    @SerialName("media_height") val mediaHeight: Int? = null,
    @SerialName("media_duration_ms") val mediaDurationMs: Int? = null,
    @SerialName("reply_to_id") val replyToId: String? = null,
    val mine: Boolean = false,
    val read: Boolean = false,
    val reactions: List<ChatReactionDto> = emptyList(),
    @SerialName("recipient_count") val recipientCount: Int = 0,
    @SerialName("read_count") val readCount: Int = 0,
    @SerialName("delivered_count") val deliveredCount: Int = 0,
    @SerialName("edited_at") val editedAt: String? = null,
    val pending: Boolean = false,
    val failed: Boolean = false,
)
