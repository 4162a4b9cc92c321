/*
 * Shows one assignment's deliveries in a dialog. A student or guardian can upload a file there,
 * and a reviewer can mark each delivery as reviewed or return it with a reason. All state lives in
 * remembered variables inside the main composable. reload() fills them on first composition and
 * again after every successful upload, review or return. Uploads go through a GetContent picker,
 * read the file on the IO dispatcher, reject anything over 25 MB and then call the repository. The
 * private helpers only draw one delivery, the two review buttons and the child picker, and report
 * clicks back through callbacks.
 */
package pe.midanex.app.ui.school

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AssignmentSubmissionDto
import pe.midanex.app.data.AssignmentSubmissionsDto
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton

/**
 * Entrega de tarea. El alumno (o su apoderado) sube la entrega; el profesor
 * la marca como revisada o la devuelve con motivo. Aquí no hay notas ni
 * calificaciones.
 */
@Composable
fun AssignmentSubmissionsDialog(
    repository: AuthRepository,
    assignmentId: String,
    assignmentTitle: String,
    onDismiss: () -> Unit,
) {
    // Tied to the composition, so uploads, reviews and returns launched here are cancelled if the
    // dialog leaves the screen mid-request.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Stays null until a load succeeds. Null with loading false selects the error branch in the
    // body.
    var view by remember { mutableStateOf<AssignmentSubmissionsDto?>(null) }
    // Para quién es la entrega: el apoderado elige al hijo.
    var children by remember { mutableStateOf<List<SchoolChildDto>>(emptyList()) }
    // Set by reload() only while null, so a child picked by the user survives later reloads
    // instead of snapping back to the first child.
    var forStudentId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Shared by upload, review and return. While true it disables every action button and shows a
    // spinner at the bottom.
    var busy by remember { mutableStateOf(false) }
    // errorText and notice are both cleared at the start of each action, so only the latest
    // outcome is shown.
    var errorText by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Revisión en curso (comentario del profesor).
    var reviewingDelivery by remember { mutableStateOf<AssignmentSubmissionDto?>(null) }
    // Reset to empty each time the review form is opened for a delivery.
    var reviewComment by remember { mutableStateOf("") }
    // Devolución en curso (el profesor escribe el motivo).
    var returningDelivery by remember { mutableStateOf<AssignmentSubmissionDto?>(null) }
    // Reset to empty each time the return form is opened, which keeps the return button disabled
    // until a new reason is typed.
    var returnReason by remember { mutableStateOf("") }

    // Loads the submissions view, then fills the child list only while it is still empty. A failed
    // child lookup becomes an empty list and sets errorText. If the submissions call fails,
    // the children are not fetched on that pass.
    suspend fun reload() {
        loading = true
        errorText = null
        try {
            view = repository.assignmentSubmissions(assignmentId)
            // A failed or empty lookup leaves the list empty, so the next reload asks again. Once
            // non-empty, the list is never refetched.
            if (children.isEmpty()) {
                children = runCatching { repository.schoolChildren() }
                    .onFailure { errorText = it.message ?: "No se pudo cargar a los alumnos" }
                    .getOrDefault(emptyList())
            }
            // Example: children A and B with nothing chosen gives A; if the user then picks B,
            // later reloads keep B. With no children it stays null.
            if (forStudentId == null) {
                forStudentId = children.firstOrNull()?.studentId
            }
        } catch (e: Exception) {
            // Replaces any child-lookup message set above, because one errorText slot holds only
            // the latest failure.
            errorText = e.message ?: "No se pudo abrir la tarea"
        } finally {
            loading = false
        }
    }

    // Keyed on assignmentId, so a different assignment cancels the running load and starts a fresh
    // one.
    LaunchedEffect(assignmentId) { reload() }

    // Needs a chosen student before anything is read. Without one it only sets an error and
    // launches nothing.
    fun upload(uri: Uri) {
        // Copied into a local so the null check smart-casts and the upload keeps this student even
        // if the picker changes mid-request.
        val studentId = forStudentId
        if (studentId == null) {
            errorText = "Elige de quién es la entrega."
            return
        }
        scope.launch {
            busy = true
            errorText = null
            notice = null
            try {
                val resolver = context.contentResolver
                // A URI with no known MIME type is sent as generic binary.
                val contentType = resolver.getType(uri) ?: "application/octet-stream"
                // Read off the main thread. A blank name is turned into null before it reaches the
                // repository.
                val fileName = withContext(Dispatchers.IO) {
                    readUploadFileName(resolver, uri)
                }?.takeIf { it.isNotBlank() }
                // A null read becomes an exception through error(), so it lands in the catch below
                // and its message is shown.
                val bytes = withContext(Dispatchers.IO) {
                    readUploadBytes(resolver, uri)
                } ?: error("No se pudo leer el archivo")
                // The limit is 25 * 1024 * 1024 = 26,214,400 bytes, so a file of exactly that size
                // passes and one byte more fails. The check runs after the whole file is already
                // in memory.
                if (bytes.size > 25 * 1024 * 1024) error("El archivo supera 25 MB")
                repository.assignmentSubmit(
                    assignmentId, studentId, bytes, contentType, fileName, null,
                )
                notice = "Entrega enviada. El profesor la revisa y aquí no se pone nota."
                // reload() clears errorText but not notice, so the success message stays visible
                // after the refresh.
                reload()
            } catch (e: Exception) {
                errorText = e.message ?: "No se pudo subir la entrega"
            } finally {
                busy = false
            }
        }
    }

    // GetContent returns null when the user backs out of the picker, and that case uploads
    // nothing.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            upload(uri)
        }
    }

    // Closes an open review form first, then an open return form, and dismisses the dialog only
    // when neither is open. Both forms can be open at once because opening one does not clear the
    // other.
    BackHandler {
        when {
            reviewingDelivery != null -> reviewingDelivery = null
            returningDelivery != null -> returningDelivery = null
            else -> onDismiss()
        }
    }
    // onDismissRequest repeats the BackHandler order, so both dismissal paths close inner forms
    // before the dialog.
    AlertDialog(
        onDismissRequest = {
            when {
                reviewingDelivery != null -> reviewingDelivery = null
                returningDelivery != null -> returningDelivery = null
                else -> onDismiss()
            }
        },
        confirmButton = {},
        title = { MakiDialogTitle("Entrega · $assignmentTitle", onDismiss) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // view is a delegated var, so it is copied to a local for the null checks below to
                // smart-cast.
                val data = view
                // A notice sent with the data replaces the default explanation. The default shows
                // while loading and after a failed load.
                Text(
                    data?.notice
                        ?: "Entrega y revisión: aquí no hay notas; la calificación vive en el colegio",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // loading is checked first, so every reload after an action replaces the list with
                // the spinner until the data returns.
                when {
                    loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("  Abriendo la tarea…")
                    }
                    data == null -> Text(
                        errorText ?: "No se pudo abrir la tarea.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> {
                        // This only adds a message. The closed flag also disables the first-upload
                        // button further down.
                        if (data.closed) {
                            Text(
                                "La tarea está cerrada: ya no recibe entregas.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Mi entrega (alumno) o entrega como apoderado.
                        data.mine?.let { mine ->
                            SubmissionCard(mine, "Mi entrega")
                            // Whether a second upload is offered comes only from the delivery's
                            // canReplace flag.
                            if (mine.canReplace) {
                                Spacer(Modifier.height(6.dp))
                                MakiPrimaryButton(
                                    "Enviar otra entrega",
                                    onClick = { pickFile.launch("*/*") },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                )
                            }
                        }
                        // The picker and upload button appear only when the user has no delivery
                        // of their own and cannot review. A reviewer therefore never sees them.
                        if (data.mine == null && !data.canReview) {
                            StudentPicker(
                                children,
                                forStudentId,
                                busy,
                                onPick = { forStudentId = it },
                            )
                            Spacer(Modifier.height(6.dp))
                            // The label tells the user when no student is chosen. The button needs
                            // an idle dialog, a chosen student and an assignment that is still
                            // open.
                            MakiPrimaryButton(
                                if (forStudentId == null) "Falta saber de quién es la entrega"
                                else "Subir la entrega",
                                onClick = { pickFile.launch("*/*") },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy && forStudentId != null && !data.closed,
                            )
                        }
                        // Vista de quien revisa las entregas.
                        if (data.canReview) {
                            Spacer(Modifier.height(10.dp))
                            HorizontalDivider()
                            Text(
                                "Entregas del aula (${data.submissions.size})",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // An empty list still shows the header with a count of zero, followed
                            // by this line.
                            if (data.submissions.isEmpty()) {
                                Text(
                                    "Nadie ha entregado todavía.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Each delivery gets its card and then a divider, whether or not it
                            // has actions.
                            data.submissions.forEach { delivery ->
                                SubmissionCard(delivery, delivery.studentName)
                                // Only deliveries the server marks reviewable and not yet
                                // "revisado" get actions, so returned ("devuelto") ones can still
                                // be reviewed or returned again.
                                if (delivery.canReview && delivery.status != "revisado") {
                                    ReviewActions(
                                        busy = busy,
                                        onReview = {
                                            reviewingDelivery = delivery
                                            reviewComment = ""
                                        },
                                        onReturn = {
                                            returningDelivery = delivery
                                            returnReason = ""
                                        },
                                    )
                                }
                                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                            }
                        }
                    }
                }

                // Formulario de revisión (comentario del profesor).
                reviewingDelivery?.let { delivery ->
                    Spacer(Modifier.height(8.dp))
                    // The form sits outside the when above, so it stays on screen while a reload
                    // shows the spinner.
                    Text(
                        "Marcar como revisada: ${delivery.studentName}",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = reviewComment,
                        onValueChange = { reviewComment = it },
                        label = { Text("Comentario (opcional)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Sends the comment as typed, including empty.
                    MakiPrimaryButton(
                        "Marcar revisada",
                        onClick = {
                            scope.launch {
                                busy = true
                                errorText = null
                                notice = null
                                try {
                                    repository.submissionReview(
                                        delivery.id, reviewComment,
                                    )
                                    notice = "Marcada como revisada."
                                    // The form closes only on success. On failure it stays open
                                    // with the comment kept, so the user can retry.
                                    reviewingDelivery = null
                                    reload()
                                } catch (e: Exception) {
                                    errorText = e.message ?: "No se pudo revisar la entrega"
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    )
                    // Cancel is disabled while a request runs, so the form cannot close under an
                    // in-flight review.
                    TextButton(onClick = { reviewingDelivery = null }, enabled = !busy) { Text("Cancelar") }
                }

                // Formulario de devolución con motivo.
                returningDelivery?.let { delivery ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Devolver la entrega: ${delivery.studentName}",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = returnReason,
                        onValueChange = { returnReason = it },
                        label = { Text("Por qué se devuelve (le llega al apoderado)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Counts characters after trimming. For example, "  ab " trims to 2, so the
                    // hint shows and the button below stays disabled.
                    if (returnReason.trim().length < 3) {
                        Text(
                            "Falta el motivo (3 letras): la familia necesita saber qué corregir.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The same trimmed length of at least 3 gates this button, but the reason is
                    // sent untrimmed.
                    MakiPrimaryButton(
                        "Devolver con motivo",
                        onClick = {
                            scope.launch {
                                busy = true
                                errorText = null
                                notice = null
                                try {
                                    repository.submissionReturn(
                                        delivery.id, returnReason,
                                    )
                                    // Like review, the form closes and data reloads only on
                                    // success; a failure keeps the reason for another try.
                                    notice = "Entrega devuelta: la familia ya la ve en el feed."
                                    returningDelivery = null
                                    reload()
                                } catch (e: Exception) {
                                    errorText = e.message ?: "No se pudo devolver la entrega"
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && returnReason.trim().length >= 3,
                    )
                    TextButton(
                        onClick = { returningDelivery = null },
                        enabled = !busy,
                    ) { Text("Cancelar") }
                }

                // notice and errorText can both be visible, with the success line drawn above the
                // error.
                notice?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                errorText?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // Shown in addition to the disabled buttons while any upload, review or return is
                // running.
                if (busy) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator()
                }
            }
        },
        // Un toque fuera no cierra el diálogo.
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    )
}

/**
 * Maps "revisado" to "Revisado", adding " por" and the reviewer's name when it is present.
 * "devuelto" becomes the resend text, and any other status shows as "Entregado". Each optional
 * field below is drawn only when it is non-null.
 */
@Composable
private fun SubmissionCard(dto: AssignmentSubmissionDto, title: String) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(
            when (dto.status) {
                "revisado" -> "Revisado" +
                    (dto.reviewedByName?.let { " por $it" } ?: "")
                "devuelto" -> "Devuelto para reenviar"
                else -> "Entregado"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        dto.fileName?.let {
            Text("Archivo: $it", style = MaterialTheme.typography.bodySmall)
        }
        dto.note?.let {
            Text("Nota del alumno: $it", style = MaterialTheme.typography.bodySmall)
        }
        dto.reviewComment?.let {
            Text("Comentario del profesor: $it", style = MaterialTheme.typography.bodySmall)
        }
        dto.returnedReason?.let {
            Text("Motivo de la devolución: $it", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Holds no state. busy disables both buttons, and the caller decides what each click opens.
 */
@Composable
private fun ReviewActions(
    busy: Boolean,
    onReview: () -> Unit,
    onReturn: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        MakiPrimaryButton("Revisar", onClick = onReview, enabled = !busy)
        TextButton(onClick = onReturn, enabled = !busy) { Text("Devolver") }
    }
}

/**
 * Three cases apply. With no children it shows a notice and offers no choice. With one child it
 * shows that child without calling onPick, relying on reload() having already selected that child.
 * With several children it shows one button per child.
 */
@Composable
private fun StudentPicker(
    children: List<SchoolChildDto>,
    studentId: String?,
    busy: Boolean,
    onPick: (String) -> Unit,
) {
    if (children.isEmpty()) {
        Text(
            "Solo el alumno o su apoderado puede entregar esta tarea.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    if (children.size == 1) {
        Text(
            "Entrega de ${children.first().name} · ${children.first().classroomName}",
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Text(
        "¿De quién es la entrega?",
        style = MaterialTheme.typography.bodySmall,
    )
    children.forEach { child ->
        TextButton(
            onClick = { onPick(child.studentId) },
            enabled = !busy,
        ) {
            // The check mark marks the child whose studentId equals the current selection. If
            // nothing is selected, no button gets one.
            Text(
                (if (child.studentId == studentId) "✓ " else "") +
                    "${child.name} · ${child.classroomName}"
            )
        }
    }
}
