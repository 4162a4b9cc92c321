/*
 * Serializable payment request for one student and method, where amount and voucher key are
 * optional and default to null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeePaymentBody(
    @SerialName("student_id") val studentId: String,
    val method: String,
    @SerialName("amount_minor") val amountMinor: Int? = null,
    @SerialName("voucher_key") val voucherKey: String? = null,
)
