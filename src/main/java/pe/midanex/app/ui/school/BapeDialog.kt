/*
 * Shows one classroom's week of rotation slots in a dialog, with the week fetched from the
 * repository and drawn as one SlotRow per slot. From there the user can generate or rotate a week,
 * or skip a single slot with a written reason. The load, generate and skip calls each replace the
 * whole week with the value the repository returns, rather than patching individual slots. A
 * single busy flag disables every action while any request runs. The skip panel opens from a
 * SlotRow callback and closes on success, Cancelar, back, or a change of classroom.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BapeSlotDto
import pe.midanex.app.data.BapeWeekDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton

// Turnos de la BAPE por aula: rotación semanal alfabética entre los apoderados
// y el salto de un turno con motivo. Acá los turnos solo se leen, se arman y se
// saltan con motivo; no se editan a mano.
@Composable
fun BapeDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
) {
    // The scope belongs to this composition, so generate and skip requests still running are
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Null means the week has not loaded yet or the last load failed; the body then shows the
    // error text instead of slots.
    var week by remember { mutableStateOf<BapeWeekDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Set only by generate and skip. Loading covers only reload and swaps the whole body for a
    // spinner.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Success message. Generate clears it first, skip overwrites it, and reload leaves it as it
    // is.
    var notice by remember { mutableStateOf<String?>(null) }
    // Salto con motivo: ficha del turno que se salta y el motivo en curso.
    val skipTarget = remember { mutableStateOf<BapeSlotDto?>(null) }
    val skipReason = remember { mutableStateOf("") }

    // Clears error only on success. On failure the message falls back to a default when the
    // exception has none, and loading is reset in every case.
    suspend fun reload() {
        loading = true
        try { week = repository.classroomBape(classroomId); error = null }
        catch (e: Exception) { error = e.message ?: "No se pudieron leer los turnos" }
        finally { loading = false }
    }
    // Keyed on classroomId. Switching classroom drops the old week and any open skip before
    // fetching, so a failed load shows the error rather than the previous classroom's slots.
    LaunchedEffect(classroomId) { week = null; skipTarget.value = null; reload() }

    // El diálogo no se cierra por tap afuera; se cierra con ✕ o con el botón
    // atrás, que primero cierra el salto en curso.
    fun goBack() { if (skipTarget.value != null) skipTarget.value = null else onDismiss() }
    // The system back button goes through goBack, so the first press closes an open skip panel and
    // the second dismisses the dialog.
    BackHandler { goBack() }

    // With outside taps disabled and no confirm button, the dialog closes only by back or by the
    // title's close action. That action calls onDismiss directly, even when a skip panel is open.
    AlertDialog(
        onDismissRequest = { goBack() },
        properties = DialogProperties(dismissOnClickOutside = false),
        title = { MakiDialogTitle("Turnos de la BAPE · $classroomName", onDismiss) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Once a week is loaded, the notice text returned by the repository replaces this
                // default line.
                Text(
                    week?.notice ?: "Turnos por orden alfabético con rotación semanal; el comité puede saltar uno con motivo",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                if (loading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(); Text("  Abriendo los turnos…")
                    }
                } else {
                    // Copied to a local so the null check smart-casts; week is a delegated
                    // property and cannot be smart-cast itself.
                    val w = week
                    if (w == null) {
                        Text(error ?: "No se pudieron leer los turnos.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Semana del ${w.weekStart} · ${w.guardians} apoderado(s)", fontWeight = FontWeight.Bold)
                        if (w.slots.isEmpty()) {
                            Text("Esta semana todavía no tiene turnos armados.", style = MaterialTheme.typography.bodySmall)
                        }
                        // Choosing a slot to skip also empties the reason, so text typed for a
                        // previous slot does not carry over.
                        w.slots.forEach { slot ->
                            SlotRow(
                                slot = slot,
                                busy = busy,
                                onSkip = { skipTarget.value = slot; skipReason.value = "" },
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // Both labels run the same generate call; only the wording depends on
                        // whether the week has slots.
                        MakiPrimaryButton(
                            text = if (w.slots.isEmpty()) "Armar los turnos" else "Rotar y armar otra semana",
                            enabled = !busy,
                            onClick = {
                                scope.launch {
                                    busy = true; error = null; notice = null
                                    try {
                                        week = repository.classroomBapeGenerate(classroomId)
                                        // Reads week after the assignment, so the date shown is
                                        // the one from the newly returned week.
                                        notice = "Turnos armados para la semana del ${week?.weekStart}."
                                    } catch (e: Exception) { error = e.message ?: "No se pudieron generar los turnos" }
                                    finally { busy = false }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // --- Salto con motivo del turno elegido. ---
                val target = skipTarget.value
                // The panel is drawn below the list whenever a target is set, independent of the
                // loading state.
                if (target != null) {
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider()
                    Text("Saltar el turno de ${target.guardianName}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    OutlinedTextField(
                        value = skipReason.value,
                        onValueChange = { skipReason.value = it },
                        label = { Text("Motivo del salto") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Trims before counting, so "  ab " has length 2, shows this hint and keeps
                    // the button disabled.
                    if (skipReason.value.trim().length < 3) {
                        Text(
                            "Falta el motivo (3 letras): queda en el registro del aula.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    MakiPrimaryButton(
                        text = "Saltar con motivo",
                        enabled = !busy && skipReason.value.trim().length >= 3,
                        onClick = {
                            scope.launch {
                                busy = true; error = null
                                try {
                                    // Sends the slot captured when the panel was composed,
                                    // together with the trimmed reason. The panel closes only on
                                    // success, so the reason stays in place for a retry after an
                                    // error.
                                    week = repository.bapeSkip(target.id, skipReason.value.trim())
                                    notice = "Turno saltado; el motivo quedó anotado."
                                    skipTarget.value = null
                                } catch (e: Exception) { error = e.message ?: "No se pudo saltar el turno" }
                                finally { busy = false }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Disabled while busy, so Cancelar cannot close the panel mid-request. Back
                    // still can.
                    TextButton(onClick = { skipTarget.value = null }, enabled = !busy) { Text("Cancelar") }
                }

                // Notice and error are independent, so a notice from earlier can stay on screen
                // beside a newer error.
                notice?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The spinner appears while generate or skip runs, below the messages.
                if (busy) { Spacer(Modifier.height(8.dp)); CircularProgressIndicator() }
            }
        },
        confirmButton = { },
    )
}

/**
 * Draws one slot: its day, date and position, then the guardian and student, then its status and
 * an optional skip button.
 */
@Composable
private fun SlotRow(slot: BapeSlotDto, busy: Boolean, onSkip: () -> Unit) {
    Column(modifier = Modifier.padding(vertical = 3.dp)) {
        Text("${slot.weekday} ${slot.date} · puesto ${slot.position}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text("${slot.guardianName} (${slot.studentName})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Any status other than "skipped" or "done" reads as Pendiente. A skipped slot with no
            // reason shows just "Saltado".
            val estado = when (slot.status) {
                "skipped" -> "Saltado" + (slot.skipReason?.let { ": $it" } ?: "")
                "done" -> "Cumplido"
                else -> "Pendiente"
            }
            Text(estado, style = MaterialTheme.typography.bodySmall)
            // The repository's canSkip flag alone decides whether the button appears; busy only
            // disables it.
            if (slot.canSkip) {
                TextButton(onClick = onSkip, enabled = !busy) { Text("Saltar") }
            }
        }
    }
}
