/*
 * Holds one student's attendance row decoded from snake_case JSON keys.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so missing keys still decode; status falls back to absent.
 */
@Serializable
data class AttendanceStudentRowDto(
    @SerialName("student_id") val studentId: String = "",
    val name: String = "",
    @SerialName("code_number") val codeNumber: Int = 0,
    val status: String = "absent",
    @SerialName("scanned_at") val scannedAt: String? = null,
    @SerialName("attendance_id") val attendanceId: String? = null
)
