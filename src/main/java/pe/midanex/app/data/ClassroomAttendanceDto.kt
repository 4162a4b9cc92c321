/*
 * Holds one classroom's attendance for a single date, decoded from JSON whose snake_case keys map
 * to these properties, with per-student rows nested inside.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes; the two times are null when
 * missing.
 */
@Serializable
data class ClassroomAttendanceDto(
    @SerialName("classroom_id") val classroomId: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    val date: String = "",
    @SerialName("entry_time") val entryTime: String? = null,
    @SerialName("late_after") val lateAfter: String? = null,
    @SerialName("no_class") val noClass: Boolean = false,
    val present: Int = 0,
    val late: Int = 0,
    val absent: Int = 0,
    val students: List<AttendanceStudentRowDto> = emptyList()
)
