/*
 * Serializable request body pairing a phone and label with an optional expiry.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScanDeviceBody(
    val phone: String,
    val label: String,
    @SerialName("expires_in_minutes") val expiresInMinutes: Int? = null,
)
