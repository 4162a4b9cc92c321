/*
 * Renders the cancel button of the report flow: a click only sets reportTarget to null, so no
 * report call is made, and the click handler is created once because remember has no keys.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pe.midanex.app.data.ChatMessageDto

internal class ReportCancelButtonContent(
    private val reportTarget: MutableState<ChatMessageDto?>
) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember {
            {
                reportTarget.value = null
            }
        }
        TextButton(
            onClick = onClick,
            content = ChatTabSingletons.reportCancelLabel
        )
    }
}
