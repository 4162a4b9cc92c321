/*
 * Redeems a student transfer code into a classroom while driving Compose UI state: it marks busy,
 * clears old messages, then posts an admission notice or the exception's message, and refreshes
 * the student list. Busy is reset in finally, so it ends false on success or failure.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AttendanceStudentRowDto
import pe.midanex.app.data.AuthRepository

internal suspend fun redeemStudentCode(
    repository: AuthRepository,
    classroomId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    redeemCode: MutableState<String>,
    students: MutableState<List<AttendanceStudentRowDto>>,
) {
    busy.value = true
    error.value = null
    notice.value = null
    try {
        val result = repository.studentTransferRedeem(redeemCode.value, classroomId)
        notice.value =
            "Alumno admitido: ${result.payload.firstNames} ${result.payload.lastNames} · código ${result.studentCode}."
        // Cleared only after a successful redeem, so a rejected code stays in the field for
        // editing.
        redeemCode.value = ""
        // Keep the current list if the refresh fails.
        students.value = runCatching { repository.classroomAttendance(classroomId).students }.getOrElse { students.value }
    } catch (ex: Exception) {
        error.value = ex.message ?: "No se pudo canjear el código"
    } finally {
        busy.value = false
    }
}
