/*
 * Carries a correction's required reason and an optional occurred_on string, which defaults to
 * null when absent.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CashCorrectionBody(
    val reason: String,
    @SerialName("occurred_on") val occurredOn: String? = null,
)
