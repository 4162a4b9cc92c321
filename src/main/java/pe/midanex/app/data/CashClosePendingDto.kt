/*
 * Holds a student's id, name and expected, paid and pending amounts, mapped from snake_case JSON
 * keys.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty strings or zero; pendingMinor is used
 * as sent, not derived from the other two.
 */
@Serializable
data class CashClosePendingDto(
    @SerialName("student_id") val studentId: String = "",
    @SerialName("student_name") val studentName: String = "",
    @SerialName("expected_minor") val expectedMinor: Long = 0,
    @SerialName("paid_minor") val paidMinor: Long = 0,
    @SerialName("pending_minor") val pendingMinor: Long = 0,
)
