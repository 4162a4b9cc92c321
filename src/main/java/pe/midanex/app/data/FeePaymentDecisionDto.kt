/*
 * Serializable payment decision holding the payment, with an optional next step and message that
 * default to null when absent.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeePaymentDecisionDto(
    val payment: FeePaymentDto,
    @SerialName("next_step") val nextStep: String? = null,
    val message: String? = null,
)
