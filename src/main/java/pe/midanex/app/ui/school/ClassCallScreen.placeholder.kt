// PLACEHOLDER for the calls area's ClassCallScreen (until it lands): the signature SchoolsDialog/SchoolCoursesDialog call, an empty body.
package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository

@Composable
fun ClassCallScreen(
    repository: AuthRepository,
    sessionId: String,
    courseName: String,
    onLeave: () -> Unit,
) {
}
