/*
 * Draws the group-code input. Each accepted edit is written to the shared joinCode state, and the
 * field is disabled while the shared joining flag is set.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Campo de texto del código de grupo, limitado a 128 caracteres.
internal class JoinGroupCodeField(
    private val joinCode: MutableState<String>,
    private val joining: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // An edit over the limit is ignored as a whole rather than cut short, so pasting 130
        // characters keeps the previous text unchanged.
        val onValueChange: (String) -> Unit = remember {
            { value ->
                if (value.length <= 128) {
                    joinCode.value = value
                }
            }
        }
        OutlinedTextField(
            value = joinCode.value,
            onValueChange = onValueChange,
            enabled = !joining.value,
            label = { Text("Código") },
            singleLine = true
        )
    }
}
