package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolDto

/**
 * Refetches the school by its id and swaps the result into the shared list.
 */
internal suspend fun reloadSchool(
  repository: AuthRepository,
  dto: SchoolDto,
  schools: MutableState<List<SchoolDto>>,
) {
  // Failures are ignored; the current list stays as it is.
  runCatching { repository.schoolGet(dto.id).let { replaceSchool(schools, it) } }
}
