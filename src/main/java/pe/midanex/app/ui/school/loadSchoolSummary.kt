package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolAttendanceSummaryDto
import pe.midanex.app.data.SchoolDto

/**
 * Carga el resumen de asistencia de una sede; ante un error queda en null.
 */
suspend fun loadSchoolSummary(
    repository: AuthRepository,
    school: SchoolDto,
    summary: MutableState<SchoolAttendanceSummaryDto?>,
) {
    // Any thrown exception, even coroutine cancellation, becomes null and replaces the previous
    // summary.
    summary.value = runCatching { repository.schoolAttendanceSummary(school.id) }.getOrNull()
}
