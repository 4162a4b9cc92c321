package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthException
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto

// Removes a classroom from the school and refreshes the school and the dialog state.
// When the backend reports CLASSROOM_NOT_EMPTY, the classroom is archived instead,
// which keeps its attendance and history.
private fun removeClassroom(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    classroomToRemove: MutableState<SchoolClassroomDto?>,
    classroomForCourses: MutableState<SchoolClassroomDto?>,
    school: SchoolDto,
    classroom: SchoolClassroomDto,
) {
    scope.launch {
        // Clears both messages first, so a result from an earlier action is never shown next to
        // this one.
        busy.value = true; error.value = null; notice.value = null
        try {
            repository.schoolRemoveClassroom(classroom.id)
            replace(schools, repository.schoolGet(school.id))
            classroomToRemove.value = null
            // Also cleared because the courses view may still point at the classroom that is now
            // gone.
            classroomForCourses.value = null
            notice.value = "${classroom.name} se quitó del colegio."
        } catch (e: AuthException) {
            // Only this backend code falls back to archiving. Any other auth error is shown as a
            // removal failure.
            if (e.code == "CLASSROOM_NOT_EMPTY") {
                runCatching { repository.schoolArchiveClassroom(classroom.id) }
                    .onSuccess {
                        replace(schools, repository.schoolGet(school.id))
                        classroomToRemove.value = null
                        classroomForCourses.value = null
                        notice.value = "${classroom.name} quedó archivada: su asistencia y su historial se conservan."
                    }
                    .onFailure { error.value = it.message ?: "No se pudo archivar el aula" }
            } else {
                error.value = e.message ?: "No se pudo quitar el aula"
            }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo quitar el aula"
        } finally {
            // Runs on success, on any failure and on cancellation, so the dialog never stays
            // locked as busy.
            busy.value = false
        }
    }
}
