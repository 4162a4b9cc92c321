/*
 * Creates a classroom fee from the form fields and an amount already given in minor units, then
 * clears the form and returns to the home step.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository

internal class ClassroomFeeCreateAction(
    private val repository: AuthRepository,
    private val classroomId: String,
    private val minor: Int,
    private val feeConcept: MutableState<String>,
    private val feeKind: MutableState<String>,
    private val feeDue: MutableState<String>,
    private val feeAmount: MutableState<String>,
    private val step: MutableState<MoneyStep>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The concept and due date are trimmed, a blank due date is sent as null, and the
        // participant list is always sent empty.
        repository.classroomFeeCreate(
            classroomId = classroomId,
            concept = feeConcept.value.trim(),
            kind = feeKind.value,
            amountMinor = minor,
            dueDate = feeDue.value.trim().ifBlank { null },
            participantIds = emptyList(),
        )
        // feeKind is not reset, so the last chosen kind stays selected; these resets run only if
        // the create call returns normally.
        feeConcept.value = ""
        feeAmount.value = ""
        feeDue.value = ""
        step.value = MoneyStep.Home
    }
}
