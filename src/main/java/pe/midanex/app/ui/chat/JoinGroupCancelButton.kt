/*
 * Renders the dialog's Cancelar button, which closes the join-group dialog by setting
 * showJoinGroup to false; it is disabled while the shared joining flag is true.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Botón que cierra el diálogo para unirse a un grupo.
internal class JoinGroupCancelButton(
    private val joining: MutableState<Boolean>,
    private val showJoinGroup: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val enabled = !joining.value
        // Remembered so recompositions reuse the same onClick lambda instance.
        val onClick: () -> Unit = remember {
            {
                showJoinGroup.value = false
                Unit
            }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text("Cancelar")
        }
    }
}
