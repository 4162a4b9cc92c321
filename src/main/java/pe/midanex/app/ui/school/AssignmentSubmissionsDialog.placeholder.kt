// PLACEHOLDER for the schooldlg area's AssignmentSubmissionsDialog (until it lands): the signature SchoolsDialog/SchoolCoursesDialog call, an empty body.
package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository

@Composable
fun AssignmentSubmissionsDialog(
    repository: AuthRepository,
    assignmentId: String,
    assignmentTitle: String,
    onDismiss: () -> Unit,
) {
}
