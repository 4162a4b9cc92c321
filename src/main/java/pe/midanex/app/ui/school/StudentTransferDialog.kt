/*
 * Lets a teacher issue, inspect, redeem and void transfer certificates for the students of one
 * classroom, and redeem a 10-character code brought by a student from another school. The dialog
 * first loads the classroom's students. Picking one loads that student's certificates through
 * loadTransfers, and every later action reloads that list. All the screen state lives in
 * remembered MutableState holders that the composable, its coroutines and the helper functions
 * read and write, with busy shared as a single lock that disables every action button while any
 * request runs.
 */
package pe.midanex.app.ui.school

import android.content.Intent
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AttendanceStudentRowDto
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StudentTransferDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton

/**
 * Emite y canjea constancias de traslado de los alumnos del aula. La constancia
 * lleva solo lo mínimo: nombres, nacimiento, grado, sección, año. Sin notas, sin
 * cursos, sin apoderados. El CSV de cada constancia se abre con ACTION_VIEW.
 */
@Composable
fun StudentTransferDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
) {
    // Coroutines launched here are tied to the dialog's composition and are cancelled when the
    // dialog leaves it, so a request still running at that point never writes into the state.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Some values keep both the MutableState holder and a delegated var. The holder is passed
    // as-is to annulStudentTransfer and redeemStudentCode so they write into the very state this
    // composable reads, while the var keeps reads and writes here short.
    val studentsState = remember { mutableStateOf(emptyList<AttendanceStudentRowDto>()) }
    var students by studentsState
    var studentId by remember { mutableStateOf<String?>(null) }
    val transfersState = remember { mutableStateOf(emptyList<StudentTransferDto>()) }
    var transfers by transfersState
    val redeemCodeState = remember { mutableStateOf("") }
    var redeemCode by redeemCodeState
    var loading by remember { mutableStateOf(true) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState

    // Keyed on classroomId, so the load runs once per classroom rather than on every
    // recomposition. Setting loading to false in finally hides the spinner even when the request
    // fails, and any failure message is shown in the error area.
    LaunchedEffect(classroomId) {
        try {
            students = repository.classroomAttendance(classroomId).students
        } catch (e: Exception) {
            error = e.message ?: "No se pudo leer los alumnos del aula"
        } finally {
            loading = false
        }
    }

    // Back is always intercepted and routed to onDismiss. Together with dismissOnClickOutside =
    // false and the empty confirmButton, the only ways out are back and the close action in the
    // title.
    BackHandler(true) { onDismiss() }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false),
        title = { MakiDialogTitle("Constancia de traslado · $classroomName", onDismiss) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "La constancia lleva lo mínimo: nombres, fecha de nacimiento, grado, sección y año. Sin notas, sin cursos y sin apoderados.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // While the student list is loading, a spinner replaces the student picker and the
                // certificate section; the code-redeem section below still renders.
                if (loading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("  Abriendo los alumnos…")
                    }
                } else {
                    // An empty classroom still shows the "Alumno" header with no buttons under it,
                    // so the empty message is what tells the user why nothing can be picked.
                    if (students.isEmpty()) {
                        Text(
                            "Este aula no tiene alumnos cargados.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("Alumno", fontWeight = FontWeight.Bold)
                    // Selecting a student clears transfers before the reload starts, so the
                    // previous student's certificates never appear under the new selection, even
                    // if the load fails. The buttons are disabled while busy to avoid overlapping
                    // loads.
                    students.forEach { student ->
                        val active = student.studentId == studentId
                        TextButton(
                            onClick = {
                                studentId = student.studentId
                                transfers = emptyList()
                                scope.launch {
                                    loadTransfers(repository, student.studentId, { busy = it }, { transfers = it }, { error = it })
                                }
                            },
                            enabled = !busy,
                            content = { StudentLabel(active, student) },
                        )
                    }
                    // Copying studentId into a local val enables the smart cast to non-null, and
                    // the lambdas below capture the id as it stood when they were composed.
                    val targetId = studentId
                    if (targetId != null) {
                        Spacer(Modifier.height(6.dp))
                        MakiPrimaryButton(
                            text = "Emitir constancia (código de 30 días)",
                            onClick = {
                                scope.launch {
                                    // On success, busy is not reset here: loadTransfers sets it
                                    // again and clears it in its finally, so the buttons stay
                                    // disabled until the refreshed list is in place. Only the
                                    // failure branch has to release busy itself.
                                    busy = true
                                    error = null
                                    runCatching { repository.studentTransferIssue(targetId) }
                                        .onSuccess {
                                            notice = "Constancia ${it.code} emitida con vigencia de 30 días."
                                            loadTransfers(repository, targetId, { busy = it }, { transfers = it }, { error = it })
                                        }
                                        .onFailure {
                                            error = it.message ?: "No se pudo emitir la constancia"
                                            busy = false
                                        }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("Constancias del alumno", fontWeight = FontWeight.Bold)
                        if (transfers.isEmpty()) {
                            Text(
                                "Todavía no se emitió ninguna constancia a este alumno.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Each row's callbacks act on that row's transfer and reload the list for
                        // targetId, the currently selected student.
                        transfers.forEach { transfer ->
                            TransferRow(
                                transfer = transfer,
                                busy = busy,
                                onOpenCsv = {
                                    scope.launch {
                                        busy = true
                                        error = null
                                        try {
                                            // The CSV is written under cacheDir/shared-images;
                                            // mkdirs is a no-op when the folder already exists.
                                            // The file name uses the student code unless it is
                                            // blank, so a transfer with id "t1" and an empty
                                            // studentCode becomes constancia-t1.csv.
                                            val csv = repository.studentTransferCsv(transfer.id)
                                            val dir = File(context.cacheDir, "shared-images").apply { mkdirs() }
                                            val file = File(
                                                dir,
                                                "constancia-${transfer.studentCode.ifBlank { transfer.id }}.csv",
                                            )
                                            // La escritura a disco es I/O bloqueante: sale del Main.
                                            writeCsv(file, csv)
                                            // The authority must match a FileProvider declared for
                                            // this package, and FileProvider throws
                                            // IllegalArgumentException if the file lies outside
                                            // its configured paths. That exception lands in the
                                            // catch below as a shown error.
                                            val uri = FileProvider.getUriForFile(
                                                context, "${context.packageName}.fileprovider", file,
                                            )
                                            // If no installed app handles text/csv, startActivity
                                            // throws ActivityNotFoundException, which is also
                                            // turned into the error text.
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW).apply {
                                                    setDataAndType(uri, "text/csv")
                                                    // NEW_TASK lets the start work from a non-Activity
                                                    // context, and GRANT_READ_URI_PERMISSION lets the
                                                    // viewing app read the content URI.
                                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                },
                                            )
                                        } catch (e: Exception) {
                                            error = e.message ?: "No se pudo abrir el CSV de la constancia"
                                        } finally {
                                            // busy is released in finally because this path ends
                                            // without a reload, whether the CSV opened or not.
                                            busy = false
                                        }
                                    }
                                },
                                onRedeem = {
                                    scope.launch {
                                        busy = true
                                        error = null
                                        runCatching {
                                            // The certificate's own code is redeemed against this
                                            // classroom. The notice prefers the message the server
                                            // returns and falls back to a fixed text when it is
                                            // null.
                                            repository.studentTransferRedeem(transfer.code, classroomId)
                                        }.onSuccess { linked ->
                                            notice = linked.notice
                                                ?: "Código validado: la ficha de esta constancia se vinculó al alumno."
                                            // As with issuing, busy stays true until this reload
                                            // ends.
                                            loadTransfers(repository, targetId, { busy = it }, { transfers = it }, { error = it })
                                        }.onFailure {
                                            error = it.message ?: "No se pudo marcar la constancia como canjeada"
                                            busy = false
                                        }
                                    }
                                },
                                onVoid = {
                                    scope.launch {
                                        // The holders themselves are passed, so
                                        // annulStudentTransfer reads and writes this dialog's
                                        // busy, error, notice and transfer list directly.
                                        annulStudentTransfer(repository, transfer, targetId, busyState, errorState, noticeState, transfersState)
                                    }
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                HorizontalDivider()
                Text("¿Llega un alumno de otro colegio?", fontWeight = FontWeight.Bold)
                Text(
                    "Escribe el código de 10 caracteres de su constancia: la ficha nace en esta aula con lo mínimo.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Input is uppercased and cut to 10 characters, so pasting "abc123xyz9q" leaves
                // "ABC123XYZ9" in the field.
                OutlinedTextField(
                    value = redeemCode,
                    onValueChange = { redeemCode = it.uppercase().take(10) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código de la constancia") },
                )
                // The hint counts what is missing. With 7 characters typed it reads "Faltan 3
                // caracteres del código", and it disappears at exactly 10.
                if (redeemCode.length < 10) {
                    Text(
                        "Faltan ${10 - redeemCode.length} caracteres del código.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Redeeming needs a full 10-character code and no request in flight; the holders
                // let redeemStudentCode update the student list and the field directly.
                MakiPrimaryButton(
                    text = "Canjear el código en esta aula",
                    onClick = {
                        scope.launch {
                            redeemStudentCode(repository, classroomId, busyState, errorState, noticeState, redeemCodeState, studentsState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && redeemCode.length == 10,
                )
                // notice and error are separate, so a success message and an error from a later
                // action can show at the same time.
                notice?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                // This spinner is the only progress indicator for actions after the first load;
                // buttons are disabled for the same span.
                if (busy) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator()
                }
            }
        },
        confirmButton = {},
    )
}

/**
 * Draws one certificate as its code and expiry, a status line, and the actions its status allows.
 * The disabled state follows the shared busy flag from the dialog.
 */
@Composable
private fun TransferRow(
    transfer: StudentTransferDto,
    busy: Boolean,
    onOpenCsv: () -> Unit,
    onRedeem: () -> Unit,
    onVoid: () -> Unit,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text("Código ${transfer.code} · vence ${transfer.expiresAt}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        // Any status other than redeemed, void or expired, including "issued", shows the remaining
        // days. A redeemed row with no redeemedBySchool shows just "Canjeada".
        val statusLabel = when (transfer.status) {
            "redeemed" -> "Canjeada" + (transfer.redeemedBySchool?.let { " por $it" } ?: "")
            "void" -> "Anulada"
            "expired" -> "Vencida"
            else -> "Emitida · quedan ${transfer.daysLeft} día(s)"
        }
        Text(statusLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onOpenCsv, enabled = !busy, content = { Text("Abrir CSV") })
            // Only issued constancias can be marked as redeemed or voided. Redeemed, void and
            // expired rows only offer the CSV.
            if (transfer.status == "issued") {
                TextButton(onClick = onRedeem, enabled = !busy, content = { Text("Marcar canjeada") })
                TextButton(onClick = onVoid, enabled = !busy, content = { Text("Anular") })
            }
        }
    }
}

/**
 * Fetches one student's certificates through setter callbacks, so it can run from any coroutine in
 * the dialog. On failure the list keeps whatever it held before, and the error is cleared only
 * after a successful fetch. Its finally ends the busy span that issue and redeem start.
 */
private suspend fun loadTransfers(
    repository: AuthRepository,
    studentId: String,
    setBusy: (Boolean) -> Unit,
    setTransfers: (List<StudentTransferDto>) -> Unit,
    setError: (String?) -> Unit,
) {
    setBusy(true)
    try {
        setTransfers(repository.studentTransfers(studentId))
        setError(null)
    } catch (e: Exception) {
        setError(e.message ?: "No se pudo leer las constancias del alumno")
    } finally {
        setBusy(false)
    }
}
