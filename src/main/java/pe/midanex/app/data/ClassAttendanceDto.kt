/*
 * Holds class attendance decoded from JSON; absent keys fall back to empty strings, zero present
 * and no rows.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClassAttendanceDto(
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("course_id") val courseId: String = "",
    val status: String = "",
    val present: Int = 0,
    val rows: List<ClassAttendanceRowDto> = emptyList(),
)
