// PLACEHOLDER for the schooldlg area's AttendanceDialog (until it lands): the signature SchoolsDialog/SchoolCoursesDialog call, an empty body.
package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolDto

@Composable
fun AttendanceDialog(
    repository: AuthRepository,
    school: SchoolDto,
    onDismiss: () -> Unit,
    onOpenSchedule: () -> Unit,
) {
}
