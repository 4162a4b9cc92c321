/*
 * Holds a chat user decoded from JSON with snake_case keys; absent avatar_url becomes null and
 * absent phone_verified becomes true.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatUserDto(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("phone_verified") val phoneVerified: Boolean = true,
)
