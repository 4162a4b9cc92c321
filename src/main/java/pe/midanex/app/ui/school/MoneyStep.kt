/*
 * Models the panel's screens as steps; the steps that act on one fee or cash entry carry that
 * record, the others carry nothing.
 */
package pe.midanex.app.ui.school

import pe.midanex.app.data.CashEntryDto
import pe.midanex.app.data.ClassroomFeeDto

/** Pasos del panel Aportes y Caja. */
internal sealed interface MoneyStep {
    data object Home : MoneyStep
    data object NewFee : MoneyStep
    data class Participants(val fee: ClassroomFeeDto) : MoneyStep
    data class Charge(val fee: ClassroomFeeDto) : MoneyStep
    data object NewCash : MoneyStep
    data class Correct(val entry: CashEntryDto) : MoneyStep
}
