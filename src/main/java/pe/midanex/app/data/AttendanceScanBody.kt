/*
 * Serializable payload grouping one device's attendance scans; the device key serializes as
 * device_id, and scans default to an empty list.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttendanceScanBody(
    @SerialName("device_id") val deviceId: String,
    val scans: List<AttendanceScanItemBody> = emptyList(),
)
