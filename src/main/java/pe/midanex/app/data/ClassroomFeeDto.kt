/*
 * Describes one fee record decoded by kotlinx.serialization, with @SerialName mapping snake_case
 * JSON keys onto the properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without an id key; any other absent key takes the
 * default shown, such as kind "monthly" or zero counts.
 */
@Serializable
data class ClassroomFeeDto(
    val id: String,
    @SerialName("school_id") val schoolId: String = "",
    val concept: String = "",
    val kind: String = "monthly",
    @SerialName("amount_minor") val amountMinor: Int = 0,
    @SerialName("due_date") val dueDate: String? = null,
    val status: String = "active",
    val selective: Boolean = false,
    @SerialName("participant_count") val participantCount: Int = 0,
    @SerialName("paid_minor") val paidMinor: Long = 0,
    @SerialName("declared_minor") val declaredMinor: Long = 0,
    @SerialName("paid_count") val paidCount: Int = 0,
    @SerialName("declared_count") val declaredCount: Int = 0,
    @SerialName("pending_count") val pendingCount: Int = 0,
)
