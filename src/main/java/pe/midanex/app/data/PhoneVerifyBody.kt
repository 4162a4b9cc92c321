/*
 * Serializable JSON body pairing the phone_e164 number with a code string.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhoneVerifyBody(
    @SerialName("phone_e164") val phoneE164: String,
    val code: String,
)
