package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Miembro de un grupo; role is "owner", "admin" or "member".
 */
@Serializable
data class ChatGroupMemberDto(
    val id: String,
    @SerialName("user_id") val userId: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val role: String = "member",
)
