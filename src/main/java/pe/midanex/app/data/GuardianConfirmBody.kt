/*
 * Serializable model whose linkId maps to the JSON key link_id; linkId defaults to null, confirmed
 * to true.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianConfirmBody(
    @SerialName("link_id") val linkId: String? = null,
    val confirmed: Boolean = true
)
