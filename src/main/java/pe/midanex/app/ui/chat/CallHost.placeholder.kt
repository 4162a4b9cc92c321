// PLACEHOLDER for the calls area's CallHost (issue 11): the signature ShellScreen calls, an empty body.
package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository

@Composable
fun CallHost(repository: AuthRepository) {
}
