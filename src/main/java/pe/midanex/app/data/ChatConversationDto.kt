package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Conversación directa o de grupo. Fields beyond the cached ones (id, peer, last message,
 * unread, pinned, muted) default, because ChatCache rebuilds it from those alone.
 */
@Serializable
data class ChatConversationDto(
    val id: String,
    val kind: String = "direct",
    val peer: ChatPeerDto,
    val title: String? = null,
    val description: String? = null,
    @SerialName("member_count") val memberCount: Int = 0,
    val members: List<ChatGroupMemberDto> = emptyList(),
    @SerialName("my_role") val myRole: String? = null,
    @SerialName("last_message") val lastMessage: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
)
