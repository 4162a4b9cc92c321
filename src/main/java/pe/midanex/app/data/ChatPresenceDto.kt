package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Presencia del interlocutor: si está en línea y cuándo se le vio por última vez.
 */
@Serializable
data class ChatPresenceDto(
    val online: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
