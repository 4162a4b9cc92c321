/*
 * Adapts an attendance row to the shared transfer loader by passing along only its student id,
 * with the same busy, list and error states.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AttendanceStudentRowDto
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StudentTransferDto

private suspend fun loadStudentTransfers(
    dto: AttendanceStudentRowDto,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    transfers: MutableState<List<StudentTransferDto>>,
    error: MutableState<String?>,
) {
    loadTransfers(repository, busy, transfers, error, dto.studentId)
}
