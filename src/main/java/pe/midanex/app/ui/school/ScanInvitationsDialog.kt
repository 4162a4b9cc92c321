/*
 * Shows a dialog that loads the user's pending scan invitations from the repository and lets the
 * user accept or decline each one. The composable and its two private helpers share five
 * remembered states. loadInvitations fills the list and toggles the loading flag. answerInvitation
 * sends one answer, sets a notice or error message, and removes the answered invitation from the
 * local list. While an answer is in flight, the busy flag disables the answer buttons and hides
 * the refresh button.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ScanInvitationDto
import pe.midanex.app.ui.components.MakiDialogTitle
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Invitaciones de escaneo recibidas → aceptar o rechazar. */
@Composable
fun ScanInvitationsDialog(
    repository: AuthRepository,
    onDismiss: () -> Unit,
    onAccepted: () -> Unit = {},
) {
    // Coroutines launched here are cancelled when the dialog leaves composition, so a pending load
    // or answer stops with it.
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<ScanInvitationDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // The constant key runs the first load once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadInvitations(repository, loading, error, items)
    }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { MakiDialogTitle("Invitaciones", onDismiss) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Loading is checked first, so a refresh replaces the list with the spinner.
                // Because loading starts true, the empty message never flashes before the first
                // load finishes.
                when {
                    loading.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("  Cargando invitaciones…")
                    }
                    items.value.isEmpty() -> Text(
                        "No tienes invitaciones pendientes.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> items.value.forEach { inv ->
                        Text(inv.schoolName.ifBlank { "Colegio" }, fontWeight = FontWeight.Bold)
                        // A blank label is dropped, leaving only the expiry text.
                        val venc = inv.expiresAt?.let { "vence ${shortDayTimeInvitacion(it)}" } ?: "sin vencimiento"
                        // The expiry shows an ISO timestamp converted to Lima time, or "sin
                        // vencimiento" when there is none.
                        Text(
                            listOfNotNull(inv.label.ifBlank { null }, venc).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row {
                            // Each button captures its own invitation. Both are disabled once busy
                            // is set, which prevents further answers while one is being sent.
                            TextButton(
                                onClick = {
                                    answerInvitation(scope, repository, onAccepted, busy, error, notice, items, inv, accept = true)
                                },
                                enabled = !busy.value,
                            ) { Text("Aceptar") }
                            TextButton(
                                onClick = {
                                    answerInvitation(scope, repository, onAccepted, busy, error, notice, items, inv, accept = false)
                                },
                                enabled = !busy.value,
                            ) { Text("Rechazar") }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }

                // A notice and an error can both be on screen; answerInvitation clears both before
                // each answer.
                notice.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                // Refresh is offered only when the list is idle and not empty.
                if (!loading.value && !busy.value && items.value.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    TextButton(
                        onClick = { scope.launch { loadInvitations(repository, loading, error, items) } },
                    ) { Text("Actualizar") }
                }
            }
        },
    )
}

private suspend fun loadInvitations(
    repository: AuthRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<ScanInvitationDto>>,
) {
    // The old error is cleared, but the notice is kept, so a success message from a previous
    // answer survives a refresh.
    loading.value = true
    error.value = null
    try {
        // Items are replaced only on success; if the call fails, the previous list stays visible
        // under the error.
        items.value = repository.scanInvitations()
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudieron cargar tus invitaciones"
    } finally {
        // Runs even when the call throws, so the spinner never stays stuck.
        loading.value = false
    }
}

private fun answerInvitation(
    scope: CoroutineScope,
    repository: AuthRepository,
    onAccepted: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    items: MutableState<List<ScanInvitationDto>>,
    inv: ScanInvitationDto,
    accept: Boolean,
) {
    // The busy flag is set inside the coroutine, after launch, not in the click itself.
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            if (accept) {
                repository.scanInvitationAccept(inv.id)
                notice.value = "Listo: ahora puedes escanear en ${inv.schoolName}."
                // Runs only after the accept call returns without throwing; a decline never
                // triggers it.
                onAccepted()
            } else {
                repository.scanInvitationDecline(inv.id)
                notice.value = "Rechazaste la invitación de ${inv.schoolName}."
            }
            // The answered invitation is removed by id only on success, so after a failure it
            // stays listed for another try.
            items.value = items.value.filterNot { it.id == inv.id }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo responder la invitación"
        } finally {
            busy.value = false
        }
    }
}

/**
 * Times are always shown in Lima, whatever the device's own zone.
 */
private val LimaInvitaciones: ZoneId = ZoneId.of("America/Lima")

/**
 * The input must carry an offset or zone. For example, 15:30 UTC is shown as 10:30 in Lima. Any
 * string that fails to parse is returned unchanged.
 */
private fun shortDayTimeInvitacion(iso: String): String =
    runCatching {
        ZonedDateTime.parse(iso).withZoneSameInstant(LimaInvitaciones)
            .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))
    }.getOrElse { iso }
