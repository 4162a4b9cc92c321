/*
 * Renders a text button that dismisses the report flow by clearing the shared report target,
 * without sending anything.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.StatusDto

@Composable
internal fun CancelReportButton(statusReportTarget: MutableState<StatusDto?>) {
    TextButton(onClick = { statusReportTarget.value = null }) { Text("Cancelar") }
}
