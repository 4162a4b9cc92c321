/*
 * Carries one classroom's attendance counts and flags, decoded from JSON whose snake_case keys map
 * to properties through SerialName.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, any missing key decodes as empty, zero or false instead of
 * failing.
 */
@Serializable
data class ClassroomAttendanceSummaryDto(
    @SerialName("classroom_id") val classroomId: String = "",
    val name: String = "",
    val level: String = "",
    val grade: Int = 0,
    val section: String = "",
    val present: Int = 0,
    val late: Int = 0,
    val absent: Int = 0,
    @SerialName("no_class") val noClass: Boolean = false,
    @SerialName("no_schedule") val noSchedule: Boolean = false,
)
