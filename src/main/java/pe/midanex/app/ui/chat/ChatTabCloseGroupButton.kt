/*
 * A Compose text button that closes the new-group form by setting showNewGroup to false. It is
 * disabled while creatingGroup is true, so the form cannot be dismissed during a create request.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatTabCloseGroupButton(
    private val creatingGroup: MutableState<Boolean>,
    private val showNewGroup: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val creatingGroup = this.creatingGroup
        val showNewGroup = this.showNewGroup
        TextButton(
            onClick = { showNewGroup.value = false },
            enabled = !creatingGroup.value,
        ) { Text("Cerrar") }
    }
}
