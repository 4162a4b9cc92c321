/*
 * Loads a fee's marked participants into the picked-id set and moves to the participants step,
 * with busy and error state set around the call.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassroomFeeDto

/** Carga los participantes marcados en una cuota y pasa a [MoneyStep.Participants]. */
private suspend fun loadFeeParticipants(
    repository: AuthRepository,
    fee: ClassroomFeeDto,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pickedIds: MutableState<Set<String>>,
    step: MutableState<MoneyStep>,
) {
    busy.value = true
    error.value = null
    try {
        val participants = repository.classroomFeeParticipants(fee.id)
        // toSet drops duplicate ids, and the step changes only once this succeeds.
        pickedIds.value = participants.participantIds.toSet()
        step.value = MoneyStep.Participants(fee)
    } catch (e: Exception) {
        // On failure the picks and step stay unchanged, and a null message gets fixed text.
        error.value = e.message ?: "No se pudo leer los participantes"
    } finally {
        busy.value = false
    }
}
