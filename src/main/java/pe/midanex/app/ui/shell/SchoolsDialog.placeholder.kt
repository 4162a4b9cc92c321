// PLACEHOLDER for the schools area's SchoolsDialog (issue 12): the signature SchoolsDialog.kt declares, an empty body.
package pe.midanex.app.ui.shell

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository

@Composable
fun SchoolsDialog(
    repository: AuthRepository,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit = {},
    canEdit: Boolean = true,
    onBack: () -> Unit = {},
) {
}
