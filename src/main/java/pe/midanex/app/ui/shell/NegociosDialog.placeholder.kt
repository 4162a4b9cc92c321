// PLACEHOLDER for the business area's NegociosDialog (issue 13): the signature NegociosDialog.kt declares, an empty body.
package pe.midanex.app.ui.shell

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository

@Composable
fun NegociosDialog(
    repository: AuthRepository,
    district: String?,
    onDismiss: () -> Unit,
) {
}
