/*
 * Holds chat requests split into incoming and outgoing lists; a list absent from the input decodes
 * as empty.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequestsDto(
    val incoming: List<ChatRequestDto> = emptyList(),
    val outgoing: List<ChatRequestDto> = emptyList()
)
