package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Una fila de asistencia a una clase en vivo; role is "host" for the teacher.
 */
@Serializable
data class ClassAttendanceRowDto(
    val name: String = "",
    val role: String = "",
    val minutes: Int = 0,
)
