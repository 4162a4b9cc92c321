/*
 * Reactivates a classroom on the server, then refetches its school and hands it to replaceSchool,
 * clearing old messages first and setting a notice or an error afterwards.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto

internal suspend fun reactivateClassroom(
  repository: AuthRepository,
  aula: SchoolClassroomDto,
  selected: SchoolDto,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  notice: MutableState<String?>,
  schools: MutableState<List<SchoolDto>>,
) {
  setBusy(busy, true)
  setError(error, null)
  setNotice(notice, null)
  try {
    try {
      repository.schoolReactivateClassroom(aula.id)
      // If this refetch fails after the reactivation succeeded, the error state is still set even
      // though the classroom was reactivated.
      val fresh = repository.schoolGet(selected.id)
      replaceSchool(schools, fresh)
      setNotice(notice, "${aula.name} volvió al listado.")
    } catch (e: Exception) {
      setError(error, e.message ?: "No se pudo reactivar el aula")
    }
  } finally {
    // Runs on every exit path, so setBusy(false) is always reached.
    setBusy(busy, false)
  }
}
