// PLACEHOLDER for the chat area's ChatTab (issue 8): the signature ShellScreenContent calls, an empty body.
package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository

@Composable
fun ChatTab(
    repository: AuthRepository,
    openConversationId: String?,
    openConversationRequest: Int,
    onOpenConversationConsumed: () -> Unit,
) {
}
