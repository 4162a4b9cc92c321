/*
 * Serializable request body with an optional minor id under key minor_id.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianRevokeBody(
    @SerialName("minor_id") val minorId: String? = null,
)
