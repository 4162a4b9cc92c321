/*
 * Holds one attendance scan result decoded by kotlinx.serialization, with snake_case JSON keys
 * mapped through @SerialName.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, leaving strings empty
 * or null and flags false.
 */
@Serializable
data class AttendanceScanResultDto(
    @SerialName("client_id") val clientId: String = "",
    val status: String = "",
    @SerialName("attendance_id") val attendanceId: String? = null,
    val label: String? = null,
    val duplicate: Boolean = false,
    @SerialName("clock_skew") val clockSkew: Boolean = false,
    @SerialName("day_status") val dayStatus: String? = null,
    val message: String? = null,
)
