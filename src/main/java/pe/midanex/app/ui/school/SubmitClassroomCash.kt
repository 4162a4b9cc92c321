/*
 * Records a classroom cash movement through the repository, then clears the form fields and
 * receipt and returns to the home step.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository

/** Registra el movimiento de caja del aula, limpia el formulario y vuelve al inicio. */
private suspend fun submitClassroomCash(
    repository: AuthRepository,
    classroomId: String,
    kind: String,
    minor: Int,
    concept: String,
    note: String,
    bytes: ByteArray,
    cashAmount: MutableState<String>,
    cashConcept: MutableState<String>,
    cashNote: MutableState<String>,
    receiptBytes: MutableState<ByteArray?>,
    step: MutableState<MoneyStep>,
) {
    repository.classroomCashAdd(classroomId, kind, minor, concept, note, bytes)
    // Fields are reset only after classroomCashAdd returns; if it throws, the form keeps its
    // input.
    cashAmount.value = ""
    cashConcept.value = ""
    cashNote.value = ""
    receiptBytes.value = null
    step.value = MoneyStep.Home
}
