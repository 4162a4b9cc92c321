package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Entrega de una tarea; status "revisado" or "devuelto", any other value reads as delivered.
 */
@Serializable
data class AssignmentSubmissionDto(
    val id: String,
    val status: String = "",
    @SerialName("student_name") val studentName: String = "",
    @SerialName("can_review") val canReview: Boolean = false,
    @SerialName("can_replace") val canReplace: Boolean = false,
    @SerialName("file_name") val fileName: String? = null,
    val note: String? = null,
    @SerialName("review_comment") val reviewComment: String? = null,
    @SerialName("returned_reason") val returnedReason: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
)
