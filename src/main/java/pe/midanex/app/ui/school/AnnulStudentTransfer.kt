/*
 * Voids an issued student transfer through the repository, then reloads the transfer list for the
 * student whose id is current. The shared busy, error and notice states are set around the calls.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StudentTransferDto

internal suspend fun annulStudentTransfer(
    repository: AuthRepository,
    transfer: StudentTransferDto,
    current: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    transfers: MutableState<List<StudentTransferDto>>,
) {
    busy.value = true
    error.value = null
    try {
        repository.studentTransferVoid(transfer.id)
        notice.value = "Constancia anulada: el código ya no se puede canjear."
        transfers.value = repository.studentTransfers(current)
    } catch (e: Exception) {
        // On failure the earlier notice and list stay as they were, and busy is still reset.
        error.value = e.message ?: "No se pudo anular la constancia"
    } finally {
        busy.value = false
    }
}
