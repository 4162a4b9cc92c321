/*
 * Renders the cancel button of the message edit flow; a click only sets editTarget to null and
 * leaves the text in editBody as it was.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatMessageDto

internal class EditCancelButtonContent(
    private val editTarget: MutableState<ChatMessageDto?>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { editTarget.value = null },
            content = ChatTabSingletons.editCancelLabel
        )
    }
}
