/*
 * Serializable body holding one phone string, serialized under the name phone_e164 rather than
 * phoneE164.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BizCourierInput(@SerialName("phone_e164") val phoneE164: String)
