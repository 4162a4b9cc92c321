/*
 * Pairs a matched chat message with its conversation, and both fields must be present when
 * decoding.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSearchHitDto(
    val conversation: ChatConversationDto,
    val message: ChatMessageDto,
)
