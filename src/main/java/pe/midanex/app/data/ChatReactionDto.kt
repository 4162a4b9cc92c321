package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reacción de un usuario; `display_name` es opcional. */
@Serializable
data class ChatReactionDto(
    @SerialName("user_id") val userId: String,
    val emoji: String,
    @SerialName("display_name") val displayName: String? = null,
)
