/*
 * Shows a modal waiting-room dialog for one class session, listing who waits to enter and, when
 * the server allows it, letting the viewer admit each person or keep them out. Five remembered
 * state holders (data, loading, busy, error, notice) are shared by the composable and by decide
 * and reload, which write them from coroutines. reload fills data and ends the initial loading
 * state. decide locks the buttons through busy, sends the choice, then reloads. The when block
 * shows a spinner until the first load ends, an error if no list ever arrived, and the list
 * otherwise.
 */
package pe.midanex.app.ui.school

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassWaitingDto
import pe.midanex.app.data.ClassWaitingRowDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton

@Composable
fun ClassWaitingDialog(
    repository: AuthRepository,
    sessionId: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Stays null until the first successful reload; a later failed reload keeps the last list on
    // screen and only sets error.
    val data = remember { mutableStateOf<ClassWaitingDto?>(null) }
    // Starts true and is only ever set to false, in reload's finally, so the spinner appears just
    // before the first load finishes and never during later refreshes.
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // Carga inicial y refresco periódico cada 15 s mientras el diálogo está abierto.
    LaunchedEffect(sessionId) {
        reload(repository, sessionId, data, error, loading)
        // delay is a cancellation point, so the loop ends when the dialog leaves composition or
        // sessionId changes and the effect restarts.
        while (true) {
            delay(15_000)
            reload(repository, sessionId, data, error, loading)
        }
    }

    BackHandler(enabled = false) { onDismiss() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MakiDialogTitle("Sala de espera", onDismiss = onDismiss) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                when {
                    loading.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(); Text("  Mirando quién espera…")
                    }
                    // Reached only when the first load failed, since loading is already false; the
                    // error text is also repeated below by the error line.
                    data.value == null -> Text(
                        error.value ?: "No se pudo abrir la sala de espera.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    else -> {
                        // The branch above already handled null, so data is non-null within this
                        // composition.
                        val dto = data.value!!
                        // For example, waiting = 3 renders "3 persona(s) esperando para entrar"; 0
                        // renders the empty message.
                        Text(
                            if (dto.waiting == 0) "Nadie está esperando."
                            else "${dto.waiting} persona(s) esperando para entrar",
                            fontWeight = FontWeight.Bold,
                        )
                        // When canAdmit is false the rows hide their buttons and this read-only
                        // note explains why.
                        if (!dto.canAdmit) {
                            Text(
                                "Solo el profesor que abrió la clase puede admitir; esta pantalla es para mirar.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // Every row receives the same busy flag, so one pending decision disables
                        // the buttons on all rows until it finishes.
                        dto.rows.forEach { row ->
                            WaitingRow(
                                row = row,
                                canAdmit = dto.canAdmit,
                                busy = busy.value,
                                onDecide = { admit -> decide(scope, repository, sessionId, busy, error, notice, data, loading, row, admit) },
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // Does not touch loading, so the current list stays visible while the
                        // refresh runs.
                        TextButton(
                            onClick = { scope.launch { reload(repository, sessionId, data, error, loading) } },
                            enabled = !busy.value,
                        ) { Text("Actualizar") }
                    }
                }
                // Notice and error render below whichever branch is active; decide clears both
                // before each new attempt.
                notice.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                error.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {},
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}

/**
 * Draws one waiting person with their name and minutes waited. Decision buttons appear only when
 * canAdmit is true: Admitir passes true to onDecide and the keep-out button passes false.
 */
@Composable
private fun WaitingRow(
    row: ClassWaitingRowDto,
    canAdmit: Boolean,
    busy: Boolean,
    onDecide: (Boolean) -> Unit,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(row.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        Text(
            "Esperando ${row.waitingMinutes} min",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (canAdmit) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MakiPrimaryButton("Admitir", onClick = { onDecide(true) }, enabled = !busy)
                TextButton(onClick = { onDecide(false) }, enabled = !busy) { Text("Quedarse fuera") }
            }
        }
        HorizontalDivider()
    }
}

/**
 * Runs the decision in the dialog's scope so it outlives the click handler. It then reloads
 * through the same state holders, so the decided person drops out of the list without a manual
 * refresh.
 */
private fun decide(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: AuthRepository,
    sessionId: String,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    notice: androidx.compose.runtime.MutableState<String?>,
    data: androidx.compose.runtime.MutableState<ClassWaitingDto?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    row: ClassWaitingRowDto,
    admit: Boolean,
) {
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            repository.classSessionDecide(sessionId, row.userId, admit)
            // Set before the reload, so the success message stays even if the following reload
            // fails and sets error.
            notice.value = if (admit) "${row.name} entró a la clase."
            else "${row.name} se quedó fuera de esta clase."
            reload(repository, sessionId, data, error, loading)
        } catch (e: Exception) {
            // Only the repository call or reload can throw here. Notice stays null in that case,
            // because it is cleared above and set only after the call succeeds.
            error.value = e.message ?: "No se pudo resolver la sala de espera"
        } finally {
            // Runs on success and failure alike, so the buttons always become enabled again.
            busy.value = false
        }
    }
}

/**
 * Shared by the periodic effect, the refresh button and decide. It clears error only on success,
 * so a failure message persists until a later load works.
 */
private suspend fun reload(
    repository: AuthRepository,
    sessionId: String,
    data: androidx.compose.runtime.MutableState<ClassWaitingDto?>,
    error: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        data.value = repository.classSessionWaiting(sessionId)
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudo leer la sala de espera"
    } finally {
        loading.value = false
    }
}
