/*
 * Returns a submission through the repository with the trimmed reason, then sets a notice, clears
 * the return target and calls reload with the shared states.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AssignmentSubmissionDto
import pe.midanex.app.data.AssignmentSubmissionsDto
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto

private suspend fun submitReturn(
    repository: AuthRepository,
    target: AssignmentSubmissionDto,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    returnReason: MutableState<String>,
    notice: MutableState<String>,
    returnTarget: MutableState<AssignmentSubmissionDto?>,
    assignmentId: String,
    loading: MutableState<Boolean>,
    data: MutableState<AssignmentSubmissionsDto>,
    children: MutableState<List<SchoolChildDto>>,
    studentId: MutableState<String>
) {
    // busy covers both the request and the reload, and finally resets it on success or failure.
    busy.value = true
    // Cleared first so an earlier error does not linger over this attempt.
    error.value = null
    try {
        val reason = returnReason.value.trim()
        repository.submissionReturn(target.id, reason)
        notice.value = "Entrega devuelta: el alumno puede subir otra."
        returnTarget.value = null
        reload(repository, assignmentId, loading, error, data, children, studentId)
    } catch (e: Exception) {
        // Any exception ends here, including one from reload after the notice is already set.
        error.value = e.message ?: "No se pudo devolver la entrega"
    } finally {
        busy.value = false
    }
}
