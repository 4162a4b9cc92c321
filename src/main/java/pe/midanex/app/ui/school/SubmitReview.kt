/*
 * Marks a submission reviewed with an optional trimmed comment, then sets a notice, clears the
 * review target and calls reload with the shared states. busy wraps the whole call, and error is
 * reset before the request.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AssignmentSubmissionDto
import pe.midanex.app.data.AssignmentSubmissionsDto
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto

private suspend fun submitReview(
    repository: AuthRepository,
    target: AssignmentSubmissionDto,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    reviewComment: MutableState<String>,
    notice: MutableState<String>,
    reviewTarget: MutableState<AssignmentSubmissionDto?>,
    assignmentId: String,
    loading: MutableState<Boolean>,
    data: MutableState<AssignmentSubmissionsDto>,
    children: MutableState<List<SchoolChildDto>>,
    studentId: MutableState<String>
) {
    busy.value = true
    error.value = null
    try {
        // A blank comment is sent as no comment at all.
        val comment = reviewComment.value.trim().ifBlank { null }
        repository.submissionReview(target.id, comment)
        notice.value = "Entrega revisada sin nota. La familia ve el comentario."
        // Reached only when the request succeeds, so a failure leaves the target set.
        reviewTarget.value = null
        reload(repository, assignmentId, loading, error, data, children, studentId)
    } catch (e: Exception) {
        // A null exception message falls back to fixed text.
        error.value = e.message ?: "No se pudo revisar la entrega"
    } finally {
        busy.value = false
    }
}
