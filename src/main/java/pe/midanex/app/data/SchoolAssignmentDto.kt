package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tarea de un curso.
 */
@Serializable
data class SchoolAssignmentDto(
    val id: String,
    val title: String = "",
    @SerialName("due_at") val dueAt: String? = null,
)
