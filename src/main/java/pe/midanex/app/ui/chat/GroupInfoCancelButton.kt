/*
 * Renders the cancel action of the group edit dialog. It only clears the shared editOpen flag, and
 * it is disabled while busy holds true.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Cancel button of the group edit dialog.
 */
internal class GroupInfoCancelButton(
    private val busy: MutableState<Boolean>,
    private val editOpen: MutableState<Boolean>,
) {

    @Composable
    internal fun Content() {
        TextButton(
            onClick = onClick(),
            enabled = !busy.value,
        ) { Text("Cancelar") }
    }

    /**
     * A new lambda is built on each recomposition. It closes the dialog and leaves the title,
     * description and selection state as they were.
     */
    private fun onClick(): () -> Unit =
        {
            editOpen.value = false
        }
}
