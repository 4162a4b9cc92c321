package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Una sesión activa del usuario; deviceId is null when the device is unknown.
 */
@Serializable
data class SessionDto(
    val id: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_seen_at") val lastSeenAt: String = "",
)
