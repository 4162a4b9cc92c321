/*
 * Serializable model of one chat request with a peer; direction, status and timestamp stay plain
 * strings.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRequestDto(
    val id: String,
    val user: ChatPeerDto,
    val direction: String,
    val status: String,
    @SerialName("created_at")
    val createdAt: String
)
