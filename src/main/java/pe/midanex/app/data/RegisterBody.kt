package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo de POST /v1/auth/register; every field may be null.
 */
@Serializable
data class RegisterBody(
    val email: String?,
    val password: String?,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("phone_e164") val phoneE164: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    val region: String? = null,
    val province: String? = null,
    val district: String? = null,
)
