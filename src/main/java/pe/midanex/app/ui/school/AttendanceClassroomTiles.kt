/*
 * Turns each classroom summary into a tappable tile and lays the tiles out in a grid. Tapping a
 * tile calls attendanceDialogOpenClassroom with the shared scope, repository and busy, error and
 * day-detail states, plus that classroom's id.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassroomAttendanceDto
import pe.midanex.app.data.ClassroomAttendanceSummaryDto
import pe.midanex.app.ui.components.MakiTile
import pe.midanex.app.ui.components.MakiTileGrid

@Composable
/**
 * Grilla de aulas de la sede; el badge resalta tardanzas + inasistencias.
 */
internal fun AttendanceClassroomTiles(
    aulas: List<ClassroomAttendanceSummaryDto>,
    scope: CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    dayDetail: MutableState<ClassroomAttendanceDto?>,
) {
    val tiles =
        aulas.map { aula ->
            val issues = aula.late + aula.absent
            MakiTile(
                label = aula.name,
                onClick = { attendanceDialogOpenClassroom(scope, repository, busy, error, dayDetail, aula.classroomId) },
                badge = if (issues > 0) issues.toString() else null,
            )
        }
    MakiTileGrid(tiles)
}
