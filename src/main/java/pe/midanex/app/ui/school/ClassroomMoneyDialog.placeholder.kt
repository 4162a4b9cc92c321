// PLACEHOLDER for the schooldlg area's ClassroomMoneyDialog (until it lands): the signature SchoolsDialog/SchoolCoursesDialog call, an empty body.
package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository

@Composable
fun ClassroomMoneyDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
) {
}
