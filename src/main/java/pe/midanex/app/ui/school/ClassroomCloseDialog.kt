/*
 * Two classroom dialogs live here: a period cash-close panel (list, propose, inspect, second
 * signature, cancel, open PDF) and a payment-reminder sender. The cash-close composable keeps its
 * state in MutableState objects and passes them to top-level helpers. `reload` fills the list, and
 * `runAction` wraps each server call, then reloads and posts a success notice. The CloseStep value
 * (List, New or Detail) picks the content, and back, dismiss and the action button all return to
 * List before the dialog can close. The reminder dialog keeps its own local state and reloads
 * after a send. `closeMoney` formats minor units for both dialogs.
 */
package pe.midanex.app.ui.school

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.MutableState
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
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CashCloseDto
import pe.midanex.app.data.ClassroomPendingEntryDto
import pe.midanex.app.data.ClassroomReminderDto
import pe.midanex.app.data.ClassroomReminderListDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton

/**
 * El cierre del aula: proponer, verlo en detalle, firmar y anular. No se cierra
 * al tocar fuera; Atrás pasa por [goBack].
 */
@Composable
fun ClassroomCashCloseDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
) {
    // This scope belongs to the dialog's composition, so coroutines started by runAction and
    // openPdf are cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // openPdf needs this context for the cache directory, the package name used in the
    // FileProvider authority, and startActivity.
    val context = LocalContext.current

    // Los ayudantes reciben los estados; aquí se leen y escriben como propiedades.
    val closesState = remember { mutableStateOf(emptyList<CashCloseDto>()) }
    val closes by closesState
    val noticeState = remember { mutableStateOf<String?>(null) }
    val notice by noticeState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Step starts at List; New and Detail are reached only from buttons on the list, and every way
    // back sets List again.
    val stepState = remember { mutableStateOf<CloseStep>(CloseStep.List) }
    var step by stepState

    // The form fields are plain strings that the list's propose button prefills. They are not
    // cleared after a proposal is sent, so the next press overwrites them.
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val fromDateState = remember { mutableStateOf("") }
    var fromDate by fromDateState
    val toDateState = remember { mutableStateOf("") }
    var toDate by toDateState

    // With the Unit key the first load runs once when the dialog enters composition, not on each
    // recomposition; later loads come only through runAction.
    LaunchedEffect(Unit) { reload(repository, classroomId, loadingState, errorState, closesState, noticeState) }

    // System back is intercepted so that it leaves an inner step for the list before it can
    // dismiss the dialog.
    BackHandler { goBack(onDismiss, stepState) }

    // The header's back arrow calls onDismiss directly. Back and dismiss requests go through goBack;
    // the Cerrar/Volver button does the same and is disabled while busy.
    AlertDialog(
        onDismissRequest = { goBack(onDismiss, stepState) },
        title = {
            MakiDialogTitle(
                title = "Cierre del periodo · $classroomName",
                onDismiss = onDismiss,
            )
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The notice holds whichever was written last: the server's notice from reload or
                // the success text runAction sets right after it.
                notice?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                }

                // While loading is true the spinner replaces all step content, including during
                // the reload that follows every action, so the list briefly disappears after
                // signing or cancelling.
                if (loading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("  Abriendo los cierres…")
                    }
                } else when (val current = step) {
                    CloseStep.List -> {
                        // The empty-list text is only informative; the propose button below is
                        // still rendered.
                        if (closes.isEmpty()) {
                            Text(
                                "Todavía no hay ningún periodo cerrado. Al cerrarlo, ese rango queda en " +
                                    "solo lectura y se puede descargar en PDF.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        closes.forEach { close ->
                            CloseRow(
                                close = close,
                                busy = busy,
                                onOpen = { step = CloseStep.Detail(close) },
                                onSign = {
                                    runAction(
                                        scope, busyState, errorState, repository, classroomId,
                                        loadingState, closesState, noticeState,
                                        "Listo: el periodo quedó cerrado con las dos firmas.",
                                    ) {
                                        // A row signs the close object from the current list, so
                                        // the id sent is the one the row displays.
                                        signCashClose(repository, close)
                                    }
                                },
                                onCancel = {
                                    runAction(
                                        scope, busyState, errorState, repository, classroomId,
                                        loadingState, closesState, noticeState,
                                        "El cierre se anuló; el rango vuelve a aceptar movimientos.",
                                    ) {
                                        cancelCashClose(repository, close)
                                    }
                                },
                            )
                        }

                        Spacer(Modifier.height(12.dp))
                        // Prefill example: if today is the 17th, from becomes the 1st of the same
                        // month and to becomes today, both in the ISO form that dateOk accepts.
                        MakiPrimaryButton(
                            text = "Proponer cierre",
                            onClick = {
                                title = "Cierre del aula"
                                fromDate = LocalDate.now().withDayOfMonth(1).toString()
                                toDate = LocalDate.now().toString()
                                step = CloseStep.New
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    CloseStep.New -> {
                        NewCloseForm(
                            title = title,
                            fromDate = fromDate,
                            toDate = toDate,
                            busy = busy,
                            missing = missing(titleState, fromDateState, toDateState),
                            onTitleChange = { title = it },
                            onFromChange = { fromDate = it },
                            onToChange = { toDate = it },
                            onPropose = {
                                runAction(
                                    scope, busyState, errorState, repository, classroomId,
                                    loadingState, closesState, noticeState,
                                    "Propuesta lista: ahora falta la segunda firma.",
                                ) {
                                    // The step returns to List only after the server accepts the
                                    // proposal. If the call throws, runAction shows the error and
                                    // the form keeps its typed values.
                                    createClassroomCashClose(repository, classroomId, titleState, fromDateState, toDateState)
                                    step = CloseStep.List
                                }
                            },
                        )
                    }

                    is CloseStep.Detail -> {
                        // This is the object captured when the row was opened. reload replaces
                        // closes but not this step, so the detail keeps showing that snapshot
                        // until the step changes.
                        val close = current.close
                        CloseDetail(
                            close = close,
                            busy = busy,
                            onSign = {
                                runAction(
                                    scope, busyState, errorState, repository, classroomId,
                                    loadingState, closesState, noticeState,
                                    "Listo: el periodo quedó cerrado con las dos firmas.",
                                ) {
                                    // current is always a Detail in this branch, so the cast
                                    // inside signCashCloseStep holds. The step goes back to List
                                    // only after a successful signature.
                                    signCashCloseStep(repository, current)
                                    step = CloseStep.List
                                }
                            },
                            onDownloadPdf = { openPdf(scope, repository, context, busyState, errorState, close) },
                        )
                    }
                }

                // A single error line serves every step. reload, runAction and openPdf each clear
                // it when they start and set it on failure.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (busy) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator()
                }
            }
        },
        confirmButton = { CashCloseActionButton(onDismiss, busyState, stepState)() },
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    )

}

// Lee los cierres del aula; the server's notice replaces the shown one.
private suspend fun reload(
    repository: AuthRepository,
    classroomId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    closes: MutableState<List<CashCloseDto>>,
    notice: MutableState<String?>,
) {
    // loading is raised before the request, so the spinner covers the whole fetch; the finally
    // lowers it on success or failure.
    loading.value = true
    error.value = null
    try {
        val result = repository.classroomCashCloses(classroomId)
        closes.value = result.closes
        // A null notice from the server hides the notice line, even if an older notice was shown.
        notice.value = result.notice
    } catch (e: Exception) {
        // On failure closes and notice keep their previous values, so the last good list stays
        // visible under the error.
        error.value = e.message ?: "No se pudo abrir los cierres del aula"
    } finally {
        loading.value = false
    }
}

// Runs the action, then reloads the list and shows the success text; a failure skips both.
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: AuthRepository,
    classroomId: String,
    loading: MutableState<Boolean>,
    closes: MutableState<List<CashCloseDto>>,
    notice: MutableState<String?>,
    success: String,
    block: suspend () -> Unit,
) {
    scope.launch {
        // busy disables every action button, and the dialog's back button, for the whole call plus
        // the reload.
        busy.value = true
        error.value = null
        try {
            // If block throws, both the reload and the success text are skipped, along with any
            // step change written inside block after its server call.
            block()
            // reload catches its own errors. A failed refresh therefore doesn't reach the catch
            // below: it writes its error, and the success text is still set next.
            reload(repository, classroomId, loading, error, closes, notice)
            notice.value = success
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo completar la acción"
        } finally {
            // The finally releases busy on success, failure and cancellation alike, so the buttons
            // come back.
            busy.value = false
        }
    }
}

// Back from an inner step returns to the list; only from the list it leaves the dialog.
private fun goBack(onDismiss: () -> Unit, step: MutableState<CloseStep>) {
    // Equality with the List data object decides the branch; Detail and New both fall to the else.
    if (step.value == CloseStep.List) onDismiss() else step.value = CloseStep.List
}

/**
 * LocalDate.parse uses the ISO local date form, so only a zero-padded year-month-day passes; a
 * single-digit month without its leading zero fails. Outer spaces are tolerated because of trim,
 * which createClassroomCashClose also applies before sending.
 */
private fun dateOk(value: String): Boolean = runCatching { LocalDate.parse(value.trim()) }.isSuccess

// An empty list means the proposal can be sent; each entry names one field to fix.
private fun missing(title: MutableState<String>, from: MutableState<String>, to: MutableState<String>): List<String> = buildList {
    // Length is checked after trim: a title of two letters followed by spaces counts as 2 and adds
    // this entry.
    if (title.value.trim().length < 3) add("el título (3 letras)")
    if (!dateOk(from.value)) add("el desde como 2026-03-01")
    if (!dateOk(to.value)) add("el hasta como 2026-03-31")
    // The order check runs only when both dates parse, so it never throws. Equal dates pass
    // because isBefore is false; a to-date one day before the from-date adds the entry.
    if (dateOk(from.value) && dateOk(to.value) && LocalDate.parse(to.value.trim()).isBefore(LocalDate.parse(from.value.trim()))) {
        add("un hasta igual o posterior al desde")
    }
}

// Downloads the close PDF into the cache and hands it to an external viewer.
private fun openPdf(
    scope: CoroutineScope,
    repository: AuthRepository,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    closeDto: CashCloseDto,
) {
    scope.launch {
        setBusy(busy, true)
        setError(error, null)
        try {
            val bytes = repository.cashClosePdf(closeDto.id)
            // The cache subfolder is created on first use; mkdirs does nothing when it already
            // exists.
            val dir = File(context.cacheDir, "shared-images").apply { mkdirs() }
            // The name comes from the close id, so opening the same close again overwrites the
            // earlier copy.
            val file = File(dir, "cierre-${closeDto.id}.pdf")
            // The write runs on the IO dispatcher; the download and the rest of this coroutine run
            // in the dialog's scope.
            withContext(Dispatchers.IO) { writePdf(file, bytes) }
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // this folder; otherwise getUriForFile throws IllegalArgumentException and the catch
            // below shows it.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // NEW_TASK lets startActivity run from a non-Activity context, and the read grant
                // lets the viewer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If no app can show a PDF, startActivity throws ActivityNotFoundException, which the
            // catch turns into the error line.
            context.startActivity(intent)
        } catch (exception: Exception) {
            setError(error, exception.message ?: "No se pudo abrir el PDF del cierre")
        } finally {
            setBusy(busy, false)
        }
    }
}

/**
 * Renders one close with its range, status, balance and pending amount. The three callbacks come
 * from the dialog; they are shown or hidden by status and disabled while busy.
 */
@Composable
private fun CloseRow(
    close: CashCloseDto,
    busy: Boolean,
    onOpen: () -> Unit,
    onSign: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = 6.dp),
    ) {
        Text(close.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // A cancelled close is shown as such; any other open status awaits the second signature.
        val state = when (close.status) {
            "closed" -> "cerrado"
            "cancelled" -> "anulado"
            else -> "falta la segunda firma"
        }
        Text(
            "${close.fromDate} → ${close.toDate} · $state",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Saldo ${closeMoney(close.balanceMinor)} · pendiente ${closeMoney(close.pendingMinor)}",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onOpen, enabled = !busy) { Text("Ver detalle") }
            // The second signature needs both a pending status and canSign from the server.
            // Rejection is offered on any pending close, regardless of canSign.
            if (close.status == "pending" && close.canSign) {
                TextButton(onClick = onSign, enabled = !busy) { Text("2da firma") }
            }
            if (close.status == "pending") {
                TextButton(onClick = onCancel, enabled = !busy) { Text("Rechazar") }
            }
        }
        HorizontalDivider()
    }
}

/**
 * Stateless form: values and change callbacks come from the dialog's states, and missing comes
 * from the validator. Propose stays disabled until that list is empty and nothing is running.
 */
@Composable
private fun NewCloseForm(
    title: String,
    fromDate: String,
    toDate: String,
    busy: Boolean,
    missing: List<String>,
    onTitleChange: (String) -> Unit,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onPropose: () -> Unit,
) {
    Text(
        "Elige el rango que se cierra. Después de la segunda firma, ese rango no acepta más movimientos de caja.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = title,
        onValueChange = onTitleChange,
        label = { Text("Título del cierre") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = fromDate,
        onValueChange = onFromChange,
        label = { Text("Desde (AAAA-MM-DD)") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = toDate,
        onValueChange = onToChange,
        label = { Text("Hasta (AAAA-MM-DD)") },
        modifier = Modifier.fillMaxWidth(),
    )
    // The entries are joined into one sentence, for example a short title and a reversed range
    // produce two comma-separated items after "Falta".
    if (missing.isNotEmpty()) {
        Text(
            "Falta " + missing.joinToString(", ") + ".",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(10.dp))
    MakiPrimaryButton(
        text = "Proponer cierre",
        onClick = onPropose,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && missing.isEmpty(),
    )
}

/**
 * Detail view of one close: totals, signers, per-student pending rows and the one action that fits
 * its status.
 */
@Composable
private fun CloseDetail(
    close: CashCloseDto,
    busy: Boolean,
    onSign: () -> Unit,
    onDownloadPdf: () -> Unit,
) {
    Text(close.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    Text(
        "Del ${close.fromDate} al ${close.toDate}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    Text("Ingresos: ${closeMoney(close.totalIncomeMinor)}")
    Text("Egresos: ${closeMoney(close.totalExpenseMinor)}")
    Text("Saldo al cierre: ${closeMoney(close.balanceMinor)}", fontWeight = FontWeight.Bold)
    // With zero pending students the student count is left out and only the amount is shown.
    Text(
        if (close.pendingStudents == 0) "Pendiente de familias: ${closeMoney(close.pendingMinor)}"
        else "Pendiente de familias: ${closeMoney(close.pendingMinor)} en ${close.pendingStudents} alumno(s)",
    )
    Spacer(Modifier.height(8.dp))
    HorizontalDivider()
    Text(
        "Propone: ${close.proposedByName} (${close.proposedPosition})",
        style = MaterialTheme.typography.bodySmall,
    )
    // A null signedByName is taken as the second signature still missing; signedPosition is shown
    // only alongside a name.
    Text(
        if (close.signedByName == null) "Segunda firma: pendiente"
        else "Firma: ${close.signedByName} (${close.signedPosition})",
        style = MaterialTheme.typography.bodySmall,
    )
    if (close.pendingRows.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("Pendiente por alumno", style = MaterialTheme.typography.titleSmall)
        close.pendingRows.forEach { row ->
            Text(
                "${row.studentName}: esperado ${closeMoney(row.expectedMinor)} · " +
                    "pagado ${closeMoney(row.paidMinor)} · pendiente ${closeMoney(row.pendingMinor)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    // A pending close always shows the sign button. Without canSign it stays disabled and its
    // label explains that another person must sign.
    if (close.status == "pending") {
        MakiPrimaryButton(
            text = if (close.canSign) "Firmar el cierre" else "Falta la firma de otra persona",
            onClick = onSign,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && close.canSign,
        )
    }
    // The PDF is offered only for closed periods; cancelled ones show neither button.
    if (close.status == "closed") {
        MakiPrimaryButton(
            text = "Ver el PDF del cierre",
            onClick = onDownloadPdf,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
    }
}

/** Da formato de soles a un monto en céntimos, p. ej. S/ 12.05. */
private fun closeMoney(minor: Long): String {
    // The sign goes after the currency symbol: -1205 becomes "S/ -12.05".
    val sign = if (minor < 0) "-" else ""
    val amount = kotlin.math.abs(minor)
    // Integer division and remainder split the minor units: 5 gives whole 0 and fraction "05", so
    // the output is "S/ 0.05".
    val whole = amount / 100
    val frac = (amount % 100).toString().padStart(2, '0')
    return "S/ $sign$whole.$frac"
}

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
    // The reminder dialog keeps its own remembered state instead of the MutableState helpers used
    // by the close dialog.
    val scope = rememberCoroutineScope()
    // data stays null until the first load succeeds; totals, the scope picker and the send button
    // are rendered only once it is set.
    var data by remember { mutableStateOf<ClassroomReminderListDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // scopeKind holds "group" or "individual" and is passed unchanged to classroomReminderSend.
    var scopeKind by remember { mutableStateOf("group") }
    // Choosing the group scope clears this id. Switching to individual keeps any earlier pick.
    var targetStudentId by remember { mutableStateOf<String?>(null) }
    // A failed load keeps the previous data and shows a fixed message; loading is lowered after
    // either outcome.
    suspend fun reload() {
        loading = true
        error = null
        runCatching { repository.classroomReminders(classroomId) }
            .onSuccess { data = it }
            .onFailure { error = "No se pudieron cargar los recordatorios." }
        loading = false
    }
    // In group scope the id sent is null because onGroup clears it. In individual scope it is the
    // picked student.
    fun send() {
        scope.launch {
            sending = true
            error = null
            status = null
            // On failure the exception's message is dropped and a fixed text is shown.
            runCatching { repository.classroomReminderSend(classroomId, scopeKind, targetStudentId) }
                .onSuccess {
                    // The send response is not the list, so reload refreshes totals, canSendAt
                    // and the sent history.
                    reload()
                    status = "Recordatorio enviado."
                }
                .onFailure { error = "No se pudo enviar el recordatorio." }
            // sending is lowered only after the refresh, so the send button stays disabled while
            // totals reload.
            sending = false
        }
    }
    LaunchedEffect(Unit) { reload() }
    // While data is null the comparison is null == 0, which is false, so nothing counts as cleared
    // before the first load.
    val allCleared = data?.studentsPending == 0
    val noStudent = students.isEmpty()
    // Reason the send button is disabled, shown above it.
    val lockedReason = when {
        // allCleared is checked first, so with no pending students both scopes are locked with
        // this reason.
        allCleared -> "El aula no tiene pendientes: no hay nada que recordar."
        // Individual mode is locked until a family is picked (none can be when the list is empty);
        // the group scope is never locked by this check.
        (noStudent || targetStudentId == null) && scopeKind == "individual" -> "Elige la familia que recibirá el detalle."
        else -> null
    }
    // This dialog has no inner steps, so back dismisses it directly.
    BackHandler { onDismiss() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { MakiDialogTitle("Recordar pendientes · $classroomName", onDismiss) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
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
                    // canSendAt only adds a warning line; the send button's enabled state does not
                    // read it.
                    if (reminders.canSendAt != null) {
                        Text(
                            "Ya se recordó hace poco. Se puede volver a enviar desde ${reminders.canSendAt}.",
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // The picker gets the sending flag as busy, so scope and family choices freeze
                    // during a send.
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
                    // The history heading and divider appear only when at least one reminder has
                    // been sent.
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
                // The spinner sits below any loaded data, so a refresh after sending shows both
                // the old figures and the spinner.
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

/**
 * These one-line wrappers write or read a MutableState, letting the reminder helpers below work on
 * state objects passed in.
 */
private fun setReminderList(state: MutableState<ClassroomReminderListDto>, dto: ClassroomReminderListDto) { state.value = dto }
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNotice(state: MutableState<String?>, value: String?) { state.value = value }
private fun readScopeKind(state: MutableState<String>): String = state.value
private fun readStudentId(state: MutableState<String>): String = state.value
/**
 * Same shape as reload, for reminders. The list state is non-null, so the caller must seed it with
 * a value before the first load; a failure keeps that value and shows the exception message.
 */
private suspend fun reloadReminders(
    repository: AuthRepository,
    classroomId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    reminderList: MutableState<ClassroomReminderListDto>,
) {
    setLoading(loading, true)
    setError(error, null)
    try {
        setReminderList(reminderList, repository.classroomReminders(classroomId))
    } catch (e: Exception) {
        setError(error, e.message ?: "No se pudo abrir los recordatorios del aula")
    } finally {
        setLoading(loading, false)
    }
}
/**
 * Sends one reminder using the scope and student read from state when the coroutine runs, then
 * shows the server's message and refreshes the list.
 */
private fun sendReminder(
    scope: CoroutineScope,
    repository: AuthRepository,
    classroomId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    scopeKind: MutableState<String>,
    studentId: MutableState<String>,
    reminderList: MutableState<ClassroomReminderListDto>,
) {
    scope.launch {
        setBusy(busy, true)
        setError(error, null)
        setNotice(notice, null)
        try {
            val selectedScope = readScopeKind(scopeKind)
            // The student id is read only in individual scope; group sends pass null whatever the
            // state holds.
            val selectedStudent = if (selectedScope == "individual") readStudentId(studentId) else null
            val result = repository.classroomReminderSend(classroomId, selectedScope, selectedStudent)
            // The notice is set before the refresh, so the server's message appears even if the
            // refresh fails.
            setNotice(notice, result.message)
            // A failed refresh keeps the current list
            reminderList.value = runCatching { repository.classroomReminders(classroomId) }.getOrNull() ?: reminderList.value
        } catch (e: Exception) {
            setError(error, e.message ?: "No se pudo enviar el recordatorio")
        } finally {
            setBusy(busy, false)
        }
    }
}

/**
 * Two-way scope toggle, plus the family list in individual scope. The dialog owns the mode and
 * selection, and this composable only reports taps.
 */
@Composable
private fun ReminderScopePicker(
    mode: String,
    busy: Boolean,
    students: List<ClassroomPendingEntryDto>,
    selectedStudentId: String?,
    onGroup: () -> Unit,
    onOne: () -> Unit,
    onPick: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The group button gains "(total)" when selected, and the family button gains a check
        // mark, so the active scope is visible on both.
        MakiPrimaryButton(
            text = if (mode == "group") "Al grupo (total)" else "Al grupo",
            onClick = onGroup,
            modifier = Modifier.weight(1f),
            enabled = !busy,
        )
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = onOne, enabled = !busy) {
            Text(if (mode == "individual") "A una familia ✓" else "A una familia")
        }
    }
    // The family list appears only in individual scope; in group scope students and selectedStudentId
    // are ignored.
    if (mode == "individual") {
        Spacer(Modifier.height(8.dp))
        if (students.isEmpty()) {
            Text(
                "No hay familias con pendiente en este momento.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        students.forEach { row ->
            val selected = row.studentId == selectedStudentId
            // Only students with a positive pending amount can be picked; the selected one is
            // marked with a check.
            TextButton(
                onClick = { onPick(row.studentId) },
                enabled = !busy && row.pendingMinor > 0,
            ) {
                val mark = if (selected) "✓ " else ""
                Text("$mark${row.studentName} · pendiente ${closeMoney(row.pendingMinor)}")
            }
        }
    }
}

/**
 * One line of sending history: scope, sender, time and the pending figures at send time, plus an
 * optional preview.
 */
@Composable
private fun ReminderRow(dto: ClassroomReminderDto) {
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any scope value other than "group" is labelled as a direct family message.
        val scopeLabel = if (dto.scope == "group") "Al grupo del aula" else "A una familia (chat directo)"
        Text(
            scopeLabel,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A null createdAt is shown as "recién".
        Text(
            "${dto.sentByName} · ${dto.createdAt ?: "recién"} · ${dto.studentsPending} pendiente(s) por ${closeMoney(dto.amountPendingMinor)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        dto.messagePreview?.let { preview ->
            Text(preview, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Pasos del panel Cierre de caja. */
private sealed interface CloseStep {
    data object List : CloseStep
    /**
     * Detail carries the close to display; List and New carry nothing.
     */
    data class Detail(val close: CashCloseDto) : CloseStep
    data object New : CloseStep
}

private suspend fun createClassroomCashClose(
    repository: AuthRepository,
    classroomId: String,
    title: MutableState<String>,
    fromDate: MutableState<String>,
    toDate: MutableState<String>,
) {
    // All three values are trimmed before sending, matching the trimmed text that missing
    // validated.
    repository.classroomCashCloseCreate(classroomId, title.value.trim(), fromDate.value.trim(), toDate.value.trim())
}

private suspend fun signCashClose(repository: AuthRepository, close: CashCloseDto) {
    // Used by list rows; signCashCloseStep makes the same server call from the Detail step.
    repository.cashCloseSign(close.id)
}

private suspend fun signCashCloseStep(repository: AuthRepository, step: CloseStep) {
    // The cast throws ClassCastException for any step other than Detail, so callers must pass a
    // Detail.
    val close = (step as CloseStep.Detail).close
    repository.cashCloseSign(close.id)
}

private suspend fun cancelCashClose(repository: AuthRepository, close: CashCloseDto) {
    // Called only for pending closes, since the list shows Rechazar only when the status is
    // pending.
    repository.cashCloseCancel(close.id)
}

/**
 * Holds the state objects rather than their values, so the button always acts on the current step
 * and busy flag.
 */
private class CashCloseActionButton(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val step: MutableState<CloseStep>,
) {
    @Composable
    operator fun invoke() {
        // On the list step the button closes the dialog; elsewhere it goes back to the list
        val onClick = remember(onDismiss) { { if (step.value == CloseStep.List) { onDismiss() } else { step.value = CloseStep.List } } }
        // busy.value and step.value are read during composition, so a change to either recomposes
        // the label and the enabled state.
        TextButton(onClick = onClick, enabled = !busy.value) { Text(if (step.value == CloseStep.List) "Cerrar" else "Volver") }
    }
}

/**
 * writeBytes blocks; the suspend modifier only restricts where this is called from, and openPdf
 * runs it on the IO dispatcher.
 */
private suspend fun writePdf(file: File, bytes: ByteArray) {
    file.writeBytes(bytes)
}
