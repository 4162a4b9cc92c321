/*
 * Request body naming the conversation to forward a message to, serialized as
 * target_conversation_id.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForwardMessageBody(
    @SerialName("target_conversation_id") val targetConversationId: String,
)
