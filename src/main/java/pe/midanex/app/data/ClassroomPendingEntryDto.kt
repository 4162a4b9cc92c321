/*
 * Holds one student's expected, paid and pending amounts as Long values, read from snake_case JSON
 * keys.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode to empty text or zero.
 */
@Serializable
data class ClassroomPendingEntryDto(
    @SerialName("student_id") val studentId: String = "",
    @SerialName("student_name") val studentName: String = "",
    @SerialName("expected_minor") val expectedMinor: Long = 0,
    @SerialName("paid_minor") val paidMinor: Long = 0,
    @SerialName("pending_minor") val pendingMinor: Long = 0,
)
