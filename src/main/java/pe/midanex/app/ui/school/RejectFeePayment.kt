package pe.midanex.app.ui.school

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.FeePaymentDto

/** Rechaza un comprobante de cuota con su motivo. */
private suspend fun rejectFeePayment(
    repository: AuthRepository,
    payment: FeePaymentDto,
    reason: String,
) {
    // The reason is passed unchanged, and failures propagate to the caller.
    repository.feePaymentReject(payment.id, reason)
}
