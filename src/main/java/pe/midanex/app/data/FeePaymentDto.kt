/*
 * Holds one fee payment record that kotlinx.serialization converts to and from JSON, mapping
 * snake_case keys such as fee_id to camelCase properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing key decodes to its default, so method becomes "yape", status
 * "pending", amountMinor 0, and voucherUrl, declaredAt and rejectReason null.
 */
@Serializable
data class FeePaymentDto(
    val id: String,
    @SerialName("fee_id") val feeId: String = "",
    @SerialName("fee_concept") val feeConcept: String = "",
    @SerialName("student_id") val studentId: String = "",
    @SerialName("student_name") val studentName: String = "",
    @SerialName("amount_minor") val amountMinor: Int = 0,
    val method: String = "yape",
    val status: String = "pending",
    @SerialName("voucher_url") val voucherUrl: String? = null,
    @SerialName("declared_at") val declaredAt: String? = null,
    @SerialName("needs_confirmation") val needsConfirmation: Boolean = false,
    @SerialName("reject_reason") val rejectReason: String? = null
)
