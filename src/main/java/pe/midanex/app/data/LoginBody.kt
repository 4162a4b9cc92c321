/*
 * Serializable login request that needs a password, with optional email, E.164 phone and device
 * identifiers.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val email: String? = null,
    @SerialName("phone_e164") val phoneE164: String? = null,
    val password: String,
    @SerialName("device_id") val deviceId: String? = null,
)
