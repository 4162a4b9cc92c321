/*
 * Confirm button of the report flow: it closes the report target at once, then sends the trimmed
 * reason in the given scope and posts the outcome to the notice state.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StatusDto

@Composable
internal fun SendReportButton(
    scope: CoroutineScope,
    repository: AuthRepository,
    status: StatusDto,
    statusReportReason: MutableState<String>,
    statusReportTarget: MutableState<StatusDto?>,
    notice: MutableState<String?>,
) {
    TextButton(
        enabled = statusReportReason.value.isNotBlank(),
        onClick = {
            statusReportTarget.value = null
            scope.launch {
                // A reason of "  spam " is sent as "spam".
                runCatching { repository.statusReport(status.id, statusReportReason.value.trim()) }
                    .onSuccess { notice.value = "Reporte enviado" }
                    .onFailure { notice.value = it.message ?: "No se pudo enviar el reporte" }
            }
        },
    ) { Text("Enviar") }
}
