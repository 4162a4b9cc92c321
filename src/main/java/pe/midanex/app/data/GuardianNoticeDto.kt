/*
 * Holds one guardian notice decoded from JSON; minor_id and minor_name keys map to camelCase
 * properties, and a missing at becomes null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianNoticeDto(
    val action: String,
    @SerialName("minor_id") val minorId: String,
    @SerialName("minor_name") val minorName: String,
    val at: String? = null
)
