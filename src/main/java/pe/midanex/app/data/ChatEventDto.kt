package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Evento de chat. */
@Serializable
data class ChatEventDto(
    val type: String,
    val message: ChatMessageDto? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
    @SerialName("message_id") val messageId: String? = null,
    val scope: String? = null,
    @SerialName("user_id") val userId: String? = null,
    val typing: Boolean? = null,
    val emoji: String? = null,
    val removed: Boolean? = null,
    val at: String? = null,
    val call: CallDto? = null,
)
