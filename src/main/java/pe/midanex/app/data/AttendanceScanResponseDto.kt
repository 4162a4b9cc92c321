/*
 * Models an attendance scan reply; absent fields decode as an empty list or zero.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceScanResponseDto(
    val results: List<AttendanceScanResultDto> = emptyList(),
    val accepted: Int = 0,
    val duplicates: Int = 0,
)
