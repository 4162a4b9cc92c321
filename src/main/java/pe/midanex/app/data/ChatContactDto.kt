package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contacto de chat; alias is the caller's own name for it.
 */
@Serializable
data class ChatContactDto(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val alias: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
