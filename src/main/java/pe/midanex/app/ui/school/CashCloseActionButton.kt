package pe.midanex.app.ui.school

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CashCloseActionButton(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val step: MutableState<CloseStep>,
) {
    @Composable
    operator fun invoke() {
        // On the list step the button closes the dialog; elsewhere it goes back to the list
        val onClick = remember(onDismiss) { { if (step.value == CloseStep.List) { onDismiss() } else { step.value = CloseStep.List } } }
        // Disabled while busy, so the step can't change mid-operation.
        TextButton(onClick = onClick, enabled = !busy.value) { Text(if (step.value == CloseStep.List) "Cerrar" else "Volver") }
    }
}
