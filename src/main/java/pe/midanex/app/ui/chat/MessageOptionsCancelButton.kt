/*
 * Gives the message options a "Cancelar" text button that sets the caller-owned action target to
 * null, so readers of that state see no selected message.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatMessageDto

@Composable
internal fun MessageOptionsCancelButton(actionTarget: MutableState<ChatMessageDto?>) {
    TextButton(onClick = { actionTarget.value = null }) {
        Text("Cancelar")
    }
}
