package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository

/** Corrige un movimiento del aula con su motivo y vuelve al inicio. */
private suspend fun correctClassroomCash(
    repository: AuthRepository,
    current: MoneyStep,
    reason: String,
    correctReason: MutableState<String>,
    step: MutableState<MoneyStep>,
) {
    // The current step must be MoneyStep.Correct. Any other step throws ClassCastException before
    // the server call.
    val entry = (current as MoneyStep.Correct).entry
    repository.classroomCashCorrect(entry.id, reason)
    correctReason.value = ""
    step.value = MoneyStep.Home
}
