/*
 * Serializable payload: title is required, while instructions and due_at default to null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchoolAssignmentBody(
    val title: String,
    val instructions: String? = null,
    @SerialName("due_at") val dueAt: String? = null,
)
