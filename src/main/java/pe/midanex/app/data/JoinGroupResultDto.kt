/*
 * Decoded join-group response: only status is required, and absent group, request_id or
 * conversation_id keys decode as null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinGroupResultDto(
    val status: String,
    val group: ChatConversationDto? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
)
