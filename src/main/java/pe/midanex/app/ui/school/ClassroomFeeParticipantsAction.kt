/*
 * Replaces the participant list of the fee held by a Participants step with the given student ids,
 * then returns to the home step.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository

internal class ClassroomFeeParticipantsAction(
    private val repository: AuthRepository,
    private val current: MoneyStep,
    private val ids: List<String>,
    private val step: MutableState<MoneyStep>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // current must be a MoneyStep.Participants; any other step makes this cast throw before
        // any repository call.
        val id = (current as MoneyStep.Participants).fee.id
        repository.classroomFeeParticipants(id, ids)
        step.value = MoneyStep.Home
    }
}
