/*
 * Approves a fee payment receipt by passing only its id to the repository.
 */
package pe.midanex.app.ui.school

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.FeePaymentDto

/** Aprueba un comprobante de cuota. */
private suspend fun approveFeePayment(repository: AuthRepository, payment: FeePaymentDto) {
    repository.feePaymentApprove(payment.id)
}
