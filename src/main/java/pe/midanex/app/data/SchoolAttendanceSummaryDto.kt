/*
 * Carries one school's present, late and absent counts for a date, with per-classroom breakdowns,
 * in serializable form.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking a key still decodes; the key school_id maps to
 * schoolId.
 */
@Serializable
data class SchoolAttendanceSummaryDto(
    @SerialName("school_id") val schoolId: String = "",
    val date: String = "",
    val present: Int = 0,
    val late: Int = 0,
    val absent: Int = 0,
    val classrooms: List<ClassroomAttendanceSummaryDto> = emptyList(),
)
