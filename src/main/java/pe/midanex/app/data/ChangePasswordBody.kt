package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo de POST /me/password.
 */
@Serializable
data class ChangePasswordBody(
    @SerialName("current_password") val currentPassword: String?,
    @SerialName("new_password") val newPassword: String?,
)
