/*
 * A text button, labelled by ChatTabSingletons.deleteCancelLabel, that dismisses the delete choice
 * by writing null into the caller-owned deleteTarget state.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatMessageDto

@Composable
internal fun DeleteMessageCancelButton(
    deleteTarget: MutableState<ChatMessageDto?>,
) {
    // This only clears deleteTarget; no message is deleted.
    TextButton(onClick = { deleteTarget.value = null }, content = ChatTabSingletons.deleteCancelLabel)
}
