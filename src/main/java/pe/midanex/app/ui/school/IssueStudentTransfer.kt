/*
 * Issues a new transfer for the student whose id is current, shows its code and remaining days as
 * a notice, and refreshes the list. Busy stays true until the finally block runs.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StudentTransferDto

internal suspend fun issueStudentTransfer(
    repository: AuthRepository,
    current: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    transfers: MutableState<List<StudentTransferDto>>,
) {
    busy.value = true
    error.value = null
    // Cleared first so a stale notice never sits beside a new error.
    notice.value = null
    try {
        val dto = repository.studentTransferIssue(current)
        notice.value = "Constancia emitida: código ${dto.code}, vence en ${dto.daysLeft} día(s)."
        transfers.value = repository.studentTransfers(current)
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudo emitir la constancia"
    } finally {
        busy.value = false
    }
}
