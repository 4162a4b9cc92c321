/*
 * Serializable fee payload whose amount, due date and participant IDs map to snake_case keys; only
 * the concept and amount must be supplied.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClassroomFeeBody(
    val concept: String,
    val kind: String = "monthly",
    @SerialName("amount_minor") val amountMinor: Int,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("participant_ids") val participantIds: List<String> = emptyList(),
)
