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
import androidx.compose.material3.Text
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
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassroomPendingEntryDto
import pe.midanex.app.data.ClassroomReminderListDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton

// Dialog that shows a classroom's pending total, lets the teacher pick the group or one family
// and sends a payment reminder.
@Composable
fun ClassroomReminderDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    students: List<ClassroomPendingEntryDto>,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<ClassroomReminderListDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var scopeKind by remember { mutableStateOf("group") }
    var targetStudentId by remember { mutableStateOf<String?>(null) }
    // Clears error but leaves status, so a success message survives a reload.
    suspend fun reload() {
        loading = true
        error = null
        // On failure the previous data is kept and only the error text is set.
        runCatching { repository.classroomReminders(classroomId) }
            .onSuccess { data = it }
            .onFailure { error = "No se pudieron cargar los recordatorios." }
        loading = false
    }
    fun send() {
        // Runs in the composition's scope, so leaving the dialog cancels a send in progress.
        scope.launch {
            sending = true
            // Both messages are cleared first, so only the outcome of the latest send is shown.
            error = null
            status = null
            // onGroup clears targetStudentId, so a send started after choosing the group carries
            // null as the target.
            runCatching { repository.classroomReminderSend(classroomId, scopeKind, targetStudentId) }
                .onSuccess {
                    // The send response is not the list, so reload refreshes totals, canSendAt
                    // and the sent history.
                    reload()
                    status = "Recordatorio enviado."
                }
                .onFailure { error = "No se pudo enviar el recordatorio." }
            sending = false
        }
    }
    // Keyed on Unit, so the list loads once each time the dialog enters composition.
    LaunchedEffect(Unit) { reload() }
    // True only once data has loaded and reports zero pending students; while data is null the
    // comparison is false, so loading alone never locks the button.
    val allCleared = data?.studentsPending == 0
    val noStudent = students.isEmpty()
    // Reason the send button is disabled, shown above it.
    val lockedReason = when {
        allCleared -> "El aula no tiene pendientes: no hay nada que recordar."
        // Individual mode is locked only when the students list is empty; the group scope is never
        // locked by this check.
        noStudent && scopeKind == "individual" -> "Elige la familia que recibirá el detalle."
        else -> null
    }
    // Back still closes the dialog even though taps outside are ignored.
    BackHandler { onDismiss() }
    // The confirm slot stays empty because the send button lives inside the scrollable body.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { MakiDialogTitle("Recordar pendientes · $classroomName", onDismiss) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Everything in this block needs a first successful load; if it fails, only the
                // error text appears.
                data?.let { reminders ->
                    Text(
                        "Pendiente del aula: ${closeMoney(reminders.pendingMinor)} en ${reminders.studentsPending} alumno(s)",
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Solo el total va al grupo del aula; el detalle de cada familia va por chat directo.",
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // canSendAt only adds a notice and does not feed lockedReason, so the button
                    // stays enabled while it is set.
                    if (reminders.canSendAt != null) {
                        Text(
                            "Ya se recordó hace poco. Se puede volver a enviar desde ${reminders.canSendAt}.",
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    ReminderScopePicker(
                        mode = scopeKind,
                        busy = sending,
                        students = students,
                        selectedStudentId = targetStudentId,
                        onGroup = {
                            scopeKind = "group"
                            targetStudentId = null
                        },
                        onOne = { scopeKind = "individual" },
                        onPick = { targetStudentId = it },
                    )
                    Spacer(Modifier.height(10.dp))
                    lockedReason?.let {
                        Text(
                            it,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    MakiPrimaryButton(
                        text = "Enviar recordatorio",
                        onClick = { send() },
                        enabled = !sending && lockedReason == null,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (reminders.reminders.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Recordatorios enviados",
                            fontWeight = FontWeight.Bold,
                            style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                        )
                        HorizontalDivider(modifier = Modifier.padding(top = 2.dp, bottom = 4.dp))
                        reminders.reminders.forEach { ReminderRow(it) }
                    }
                }
                // Shown below any data already loaded rather than in place of it.
                if (loading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("  Abriendo los recordatorios…")
                    }
                }
                status?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                }
                if (sending) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator()
                }
            }
        },
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnClickOutside = false,
        ),
    )
}
