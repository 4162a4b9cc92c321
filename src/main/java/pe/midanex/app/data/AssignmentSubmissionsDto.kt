/*
 * Holds one assignment's submission data decoded from snake_case JSON: the caller's own entry, the
 * full submission list, and flags for closing and review.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes and fills it with an empty
 * string, false, null, an empty list or the fixed notice text.
 */
@Serializable
data class AssignmentSubmissionsDto(
    @SerialName("assignment_id") val assignmentId: String = "",
    val title: String = "",
    @SerialName("due_at") val dueAt: String? = null,
    val closed: Boolean = false,
    @SerialName("can_review") val canReview: Boolean = false,
    val mine: AssignmentSubmissionDto? = null,
    val submissions: List<AssignmentSubmissionDto> = emptyList(),
    val notice: String = "Entrega y revisión: aquí no hay notas; la calificación vive en el colegio",
)
