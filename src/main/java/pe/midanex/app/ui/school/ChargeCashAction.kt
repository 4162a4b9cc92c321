/*
 * Records a cash payment from one student against the fee held by a charge step, then clears the
 * charge form and returns to the home step.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository

internal class ChargeCashAction(
    private val repository: AuthRepository,
    private val current: MoneyStep,
    private val studentId: String,
    private val minor: Int,
    private val chargeStudent: MutableState<String?>,
    private val chargeAmount: MutableState<String>,
    private val step: MutableState<MoneyStep>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // current must be a MoneyStep.Charge; any other step makes this cast throw before the
        // repository is called.
        val id = (current as MoneyStep.Charge).fee.id
        repository.classroomChargeCash(id, studentId, minor)
        // These resets run only after the repository call returns, so a throwing call leaves the
        // entered student and amount in place.
        chargeStudent.value = null
        chargeAmount.value = ""
        step.value = MoneyStep.Home
    }
}
