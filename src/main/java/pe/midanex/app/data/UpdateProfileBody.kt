package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo de PATCH /me; the password confirms the change.
 */
@Serializable
data class UpdateProfileBody(
    @SerialName("first_name") val firstName: String?,
    @SerialName("last_name") val lastName: String?,
    val region: String?,
    val province: String?,
    val district: String?,
    val password: String?,
)
