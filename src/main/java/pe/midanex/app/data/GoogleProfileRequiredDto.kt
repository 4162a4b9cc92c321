/*
 * Decodes an email, optional first_name and last_name, and a missing list; absent keys take the
 * defaults.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleProfileRequiredDto(
    val email: String = "",
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val missing: List<String> = emptyList(),
)
