/*
 * Serializable chat search result; a missing conversations or messages field decodes as an empty
 * list.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSearchDto(
    val conversations: List<ChatConversationDto> = emptyList(),
    val messages: List<ChatSearchHitDto> = emptyList(),
)
