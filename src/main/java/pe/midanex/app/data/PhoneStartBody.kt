/*
 * Serializable JSON body that sends one phone number string under the key phone_e164.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhoneStartBody(
    @SerialName("phone_e164") val phoneE164: String,
)
