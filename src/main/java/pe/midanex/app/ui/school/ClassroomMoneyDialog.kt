/*
 * Manages a classroom committee's money in one Compose dialog: fees, recorded payments with a
 * review-then-confirm flow, per-student pending balances, a cash ledger with corrections, and
 * separate reminder and cash-close dialogs. All data comes from the repository through reload.
 * Every write goes through runAction, which calls the repository, reloads everything and then
 * shows a success notice. A step value switches the body between the home lists and one form at a
 * time. Amounts are typed as soles text, turned into integer cents by solesToMinor before any
 * call, and shown back with money.
 */
package pe.midanex.app.ui.school

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CashBookDto
import pe.midanex.app.data.CashEntryDto
import pe.midanex.app.data.ClassroomFeeDto
import pe.midanex.app.data.ClassroomPendingDto
import pe.midanex.app.data.ClassroomPendingEntryDto
import pe.midanex.app.data.FeePaymentDto
import pe.midanex.app.ui.components.MakiDialogTitle
import java.time.LocalDate

/** Dinero del comité — cuotas, pagos con segunda firma, pendientes, caja y cierre. */
@Composable
fun ClassroomMoneyDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
) {
    // The scope belongs to the composition, so loads and actions launched from click handlers are
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Server data: each reload replaces fees, pending, payments and cash as a whole. When their
    // own call fails, pending and cash become null and payments becomes an empty list.
    var fees by remember { mutableStateOf<List<ClassroomFeeDto>>(emptyList()) }
    var pending by remember { mutableStateOf<ClassroomPendingDto?>(null) }
    var payments by remember { mutableStateOf<List<FeePaymentDto>>(emptyList()) }
    var cash by remember { mutableStateOf<CashBookDto?>(null) }
    // loading starts true, so the home view shows "Cargando" until the first fetch ends. busy
    // disables most buttons while an action or an image read runs.
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    // error and notice are drawn at the top of every step. runAction clears both before it starts,
    // so only the latest outcome stays visible.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The form fields below keep their values across step changes. Only a successful submit clears
    // its own form, and goBack resets just error and targetId.
    var step by remember { mutableStateOf<MoneyStep>(MoneyStep.Home) }
    var feeConcept by remember { mutableStateOf("") }
    var feeAmount by remember { mutableStateOf("") }
    var feeKind by remember { mutableStateOf("monthly") }
    var feeDueDate by remember { mutableStateOf("") }
    var selectedStudents by remember { mutableStateOf<Set<String>>(emptySet()) }
    var chargeStudent by remember { mutableStateOf<String?>(null) }
    var chargeAmount by remember { mutableStateOf("") }
    var cashKind by remember { mutableStateOf("income") }
    var cashAmount by remember { mutableStateOf("") }
    var cashConcept by remember { mutableStateOf("") }
    var cashNote by remember { mutableStateOf("") }
    // Holds the whole picked image in memory until a payment is registered with it or the dialog
    // leaves composition.
    var proofBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Carries two kinds of id depending on step. In MarkSent it is a fee id. In RegisterCash a
    // non-null value is a cash entry id, and the form corrects that entry instead of adding a new
    // one. Each entry point sets or clears it before switching step.
    var targetId by remember { mutableStateOf<String?>(null) }
    var paymentStudent by remember { mutableStateOf("") }
    var paymentReference by remember { mutableStateOf("") }
    // These flags lay the close and reminder dialogs over this one. They are not steps, so the
    // current step and its form stay as they were.
    var showCashClose by remember { mutableStateOf(false) }
    var showReminder by remember { mutableStateOf(false) }

    // Fees are fetched first and are the only required call. If it throws, the catch sets error
    // and the other three fetches are skipped, so their previous values stay. The other calls are
    // wrapped in runCatching so that one failing section does not hide the rest.
    suspend fun reload() {
        loading = true
        error = null
        try {
            fees = repository.classroomFees(classroomId)
            pending = runCatching { repository.classroomPending(classroomId) }.getOrNull()
            payments = runCatching { repository.classroomPayments(classroomId) }.getOrDefault(emptyList())
            cash = runCatching { repository.classroomCash(classroomId) }.getOrNull()
        } catch (e: Exception) {
            error = e.message ?: "No se pudo abrir el dinero del aula"
        } finally {
            // Runs even on failure, so loading always ends and the retry button can become
            // enabled.
            loading = false
        }
    }

    // Ejecuta la acción, recarga los datos y muestra el aviso de éxito.
    fun runAction(success: String, block: suspend () -> Unit) {
        // busy stays true from the start of block until reload has finished; that is what keeps
        // the gated buttons disabled during the whole round trip.
        scope.launch {
            busy = true
            error = null
            notice = null
            try {
                // block includes its own form reset after the repository call. A thrown error
                // therefore skips that reset and leaves the form filled for another try.
                block()
                // reload catches its own errors and does not rethrow, so notice is still set after
                // a failed refresh, and reload's error can show next to it.
                reload()
                notice = success
            } catch (e: Exception) {
                error = e.message ?: "No se pudo completar la acción"
            } finally {
                busy = false
            }
        }
    }

    // Each *Missing function returns readable phrases for the fields that are not valid yet. An
    // empty list enables the submit button and gives it its normal label. Otherwise the button
    // reads "Falta" followed by these phrases joined with commas.
    fun feeMissing(): List<String> = buildList {
        if (feeConcept.trim().length < 3) add("el concepto (3 letras)")
        // Example: "35" and "35,5" pass (3500 and 3550 cents), while "0" or "abc" add this phrase.
        if (solesToMinor(feeAmount) == null) add("el monto en soles")
        // A blank date adds nothing here, because dueDateOk treats an empty due date as valid.
        if (!dueDateOk(feeDueDate)) add("la fecha como 2026-03-31")
    }

    fun chargeMissing(): List<String> = buildList {
        if (chargeStudent == null) add("el alumno")
        if (solesToMinor(chargeAmount) == null) add("el monto en soles")
    }

    // Same rules as feeMissing, without the date. In correction mode the concept prefilled from
    // the entry must still have at least 3 characters, even though the correction call does not
    // send it.
    fun cashMissing(): List<String> = buildList {
        if (solesToMinor(cashAmount) == null) add("el monto en soles")
        if (cashConcept.trim().length < 3) add("el concepto (3 letras)")
    }

    // Keyed on Unit, so this load runs once when the dialog enters composition. Later refreshes
    // come only from runAction or the retry button.
    LaunchedEffect(Unit) { reload() }

    // Back presses and the dialog's dismiss request both come here. From a form it returns to Home
    // and drops error and targetId; only from Home does it close the dialog.
    fun goBack() {
        if (step == MoneyStep.Home) {
            onDismiss()
            return
        }
        step = MoneyStep.Home
        error = null
        targetId = null
    }
    // Always enabled, so the system back gesture follows goBack instead of leaving the screen at
    // once.
    BackHandler(enabled = true) { goBack() }

    // The picker returns a content URI, or null when the user cancels, which changes nothing. The
    // bytes are read on the IO dispatcher because content resolver reads block.
    val proofPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                busy = true
                try {
                    proofBytes = withContext(Dispatchers.IO) {
                        // If the resolver gives no stream, the safe call yields null and
                        // proofBytes becomes null.
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    }
                    notice = "Imagen seleccionada"
                } catch (e: Exception) {
                    error = "No se pudo leer la imagen"
                } finally {
                    busy = false
                }
            }
        }

    // Comes from the pending summary. When that fetch failed, pending is null and this is an empty
    // list.
    val students = pending?.students.orEmpty()

    // Retry is offered only when an error exists and no fees are loaded, which is the state a
    // failed first fee fetch leaves. An error shown while fees are already on screen does not
    // offer it.
    val loadFailed = error != null && fees.isEmpty()

    // Outside taps are ignored so a stray touch does not lose a half-filled form. Other dismiss
    // requests still route through goBack.
    AlertDialog(
        onDismissRequest = ::goBack,
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnClickOutside = false,
        ),
        title = {
            MakiDialogTitle(
                title = "Dinero del comité · $classroomName",
                onDismiss = onDismiss,
                subtitle = "Lo maneja el comité del aula · Maki no custodia dinero",
            )
        },
        confirmButton = {
            if (step != MoneyStep.Home) {
                // Returns to Home without clearing targetId, error or form fields. The entry
                // points that read targetId set it themselves before opening their step.
                TextButton(onClick = { step = MoneyStep.Home }, enabled = !busy) {
                    Text("Inicio")
                }
            }
        },
        text = {
            Column {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                notice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                // Only the form of the current step is drawn. Home falls into else and draws
                // nothing here; its lists come after the early return below.
                when (step) {
                    MoneyStep.AddFee -> {
                        OutlinedTextField(
                            value = feeConcept,
                            onValueChange = { feeConcept = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Concepto") },
                            singleLine = true,
                        )
                        AmountField("Monto (S/)", feeAmount) { feeAmount = it }
                        // isError and the supporting text both recompute dueDateOk on each
                        // recomposition. The hint turns red as soon as the text is neither blank
                        // nor a real date.
                        OutlinedTextField(
                            value = feeDueDate,
                            onValueChange = { feeDueDate = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Fecha límite (opcional, 2026-03-31)") },
                            singleLine = true,
                            isError = !dueDateOk(feeDueDate),
                            supportingText = {
                                Text(
                                    if (dueDateOk(feeDueDate)) {
                                        "Escríbela así: 2026-03-31"
                                    } else {
                                        "Usa el formato 2026-03-31 (año-mes-día)"
                                    },
                                    color = if (dueDateOk(feeDueDate)) {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    } else {
                                        MaterialTheme.colorScheme.error
                                    },
                                )
                            },
                        )
                        Text(
                            "Nota: en esta versión la cuota nace para todo el aula; los participantes por alumno llegan después.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Computed during composition from the current state, so the button label
                        // updates on every keystroke.
                        val missing = feeMissing()
                        TextButton(
                            onClick = {
                                runAction("Cuota creada") {
                                    // participantIds is always empty here, so a fee created
                                    // from this form covers the whole classroom, as the note above
                                    // says. The 0 fallback for the amount matters little, because
                                    // the button is enabled only when feeMissing is empty, and
                                    // that requires the amount to parse.
                                    repository.classroomFeeCreate(
                                        classroomId = classroomId,
                                        concept = feeConcept.trim(),
                                        kind = "monthly",
                                        amountMinor = solesToMinor(feeAmount) ?: 0,
                                        dueDate = feeDueDate.trim().ifBlank { null },
                                        participantIds = emptyList(),
                                    )
                                    // These resets run inside the action after the call has
                                    // returned, so they happen only on success and bring every fee
                                    // field back to its initial value.
                                    feeConcept = ""
                                    feeAmount = ""
                                    feeKind = "monthly"
                                    feeDueDate = ""
                                    selectedStudents = emptySet()
                                    // step changes before runAction's reload, so the home lists
                                    // appear while the refresh is still running with busy true.
                                    step = MoneyStep.Home
                                }
                            },
                            enabled = !busy && missing.isEmpty(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (missing.isEmpty()) "Crear cuota" else "Falta " + missing.joinToString(", ")) }
                    }
                    MoneyStep.AddCharge -> {
                        Text("Alumno: ${chargeStudent.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                        AmountField("Monto por cobrar (S/)", chargeAmount) { chargeAmount = it }
                        val missing = chargeMissing()
                        TextButton(
                            onClick = {
                                val student = chargeStudent ?: return@TextButton
                                runAction("Pago pendiente registrado") {
                                    // The last argument is a fixed text; no field in this form
                                    // edits it.
                                    repository.chargeClassroomPending(classroomId, student, solesToMinor(chargeAmount) ?: 0, "Recordatorio de pago del aula")
                                    chargeStudent = null
                                    chargeAmount = ""
                                    step = MoneyStep.Home
                                }
                            },
                            enabled = !busy && missing.isEmpty(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (missing.isEmpty()) "Registrar cobro" else "Falta " + missing.joinToString(", ")) }
                    }
                    MoneyStep.RegisterCash -> {
                        // A non-null targetId means correction mode, entered through a cash row's
                        // Corregir button.
                        if (targetId != null) {
                            Text(
                                "Se creará un contraasiento. El asiento original no se borra.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Row {
                            // The two buttons act as a toggle, and the chosen kind is marked with
                            // a bullet prefix.
                            listOf("income", "expense").forEach { kind ->
                                TextButton(onClick = { cashKind = kind }, enabled = !busy) {
                                    Text(if (cashKind == kind) "• ${cashKindLabel(kind)}" else cashKindLabel(kind))
                                }
                            }
                        }
                        AmountField("Monto (S/)", cashAmount) { cashAmount = it }
                        OutlinedTextField(
                            value = cashConcept,
                            onValueChange = { cashConcept = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Concepto") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = cashNote,
                            onValueChange = { cashNote = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Nota (opcional)") },
                        )
                        val missing = cashMissing()
                        TextButton(
                            onClick = {
                                val entryId = targetId
                                runAction(if (entryId != null) "Asiento corregido" else "Movimiento registrado") {
                                    val amount = solesToMinor(cashAmount) ?: 0
                                    if (entryId != null) {
                                        // A correction sends only the entry id and the new amount.
                                        // The kind, concept and note in the form are not part of
                                        // this call, and the notice above says the original entry
                                        // is kept.
                                        repository.correctClassroomCashEntry(entryId, amount)
                                    } else {
                                        // A blank note is sent as null rather than an empty
                                        // string.
                                        repository.classroomCashAdd(classroomId, cashKind, amount, cashConcept.trim(), cashNote.trim().ifBlank { null }, null)
                                    }
                                    cashAmount = ""
                                    cashConcept = ""
                                    cashNote = ""
                                    // Restores the defaults and clears targetId, so the next visit
                                    // to this step starts in add mode.
                                    cashKind = "income"
                                    targetId = null
                                    step = MoneyStep.Home
                                }
                            },
                            enabled = !busy && missing.isEmpty(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (missing.isEmpty()) "Guardar" else "Falta " + missing.joinToString(", ")) }
                    }
                    MoneyStep.MarkSent -> {
                        OutlinedTextField(
                            value = paymentStudent,
                            onValueChange = { paymentStudent = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Alumno") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = paymentReference,
                            onValueChange = { paymentReference = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Referencia de la operación") },
                            singleLine = true,
                        )
                        // This hint stays visible until an image has been read into proofBytes.
                        if (proofBytes == null) {
                            Text(
                                "Falta subir la captura del BCP.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        OutlinedButton(
                            onClick = {
                                proofPicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) { Text(if (proofBytes != null) "Imagen seleccionada" else "Elegir imagen") }
                        // Both guards repeat the enabled condition. The reference is not required
                        // and is sent trimmed, possibly empty.
                        TextButton(
                            onClick = {
                                val feeId = targetId ?: return@TextButton
                                val proof = proofBytes ?: return@TextButton
                                runAction("Pago registrado") {
                                    repository.feePayWithVoucher(feeId, paymentStudent.trim(), paymentReference.trim(), proof)
                                    paymentStudent = ""
                                    paymentReference = ""
                                    proofBytes = null
                                    targetId = null
                                    step = MoneyStep.Home
                                }
                            },
                            enabled = !busy && targetId != null && proofBytes != null && paymentStudent.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Registrar pago") }
                    }
                    else -> Unit
                }
                // From here on only Home draws. Returning from the Column lambda skips the loading
                // text, the actions and the lists while a form is open.
                if (step != MoneyStep.Home) return@Column
                if (loading) Text("Cargando")
                if (loadFailed) {
                    // Retry calls reload directly rather than runAction, so it sets no notice and
                    // does not set busy. It is disabled while a load runs.
                    TextButton(onClick = { scope.launch { reload() } }, enabled = !loading) {
                        Text("Reintentar")
                    }
                }

                Row {
                    TextButton(onClick = { step = MoneyStep.AddFee }, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text("Agregar cuota")
                    }
                    // Clears targetId so the cash form opens in add mode and does not correct an
                    // entry chosen earlier.
                    TextButton(
                        onClick = {
                            targetId = null
                            step = MoneyStep.RegisterCash
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Registrar caja")
                    }
                }
                Row {
                    TextButton(onClick = { showReminder = true }, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text("Recordatorio")
                    }
                    TextButton(onClick = { showCashClose = true }, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text("Cierre de caja")
                    }
                }

                SectionTitle("Cuotas")
                if (fees.isEmpty()) Text("Todavía no hay cuotas.")
                // Registrar pago in a row stores that fee's id in targetId and opens MarkSent, and
                // Cerrar closes that fee through runAction.
                fees.forEach { fee ->
                    FeeRow(
                        fee,
                        onClose = { runAction("Cuota cerrada") { repository.closeClassroomFee(fee.id) } },
                        onRecordPayment = {
                            targetId = fee.id
                            step = MoneyStep.MarkSent
                        },
                    )
                }

                SectionTitle("Pagos")
                if (payments.isEmpty()) Text("Aún no hay pagos registrados.")
                // Both button labels call feePaymentApprove; only the success message
                // depends on needsConfirmation.
                payments.forEach { payment ->
                    PaymentRow(
                        payment,
                        enabled = !busy,
                        onConfirm = {
                            runAction(if (payment.needsConfirmation) "Pago confirmado" else "Pago revisado") {
                                repository.feePaymentApprove(payment.id)
                            }
                        },
                        onReject = {
                            runAction("Pago rechazado") { repository.feePaymentReject(payment.id, "") }
                        },
                    )
                }

                SectionTitle("Pendientes")
                if (students.isEmpty()) Text("Sin pendientes visibles.")
                // The student's name, not an id, becomes chargeStudent and is later passed to
                // chargeClassroomPending.
                students.forEach { student ->
                    PendingRow(student, enabled = !busy, onCharge = {
                        chargeStudent = student.studentName
                        step = MoneyStep.AddCharge
                    })
                }

                // When the cash fetch failed, cash is null and this section shows only its title,
                // with no entries and no empty message.
                SectionTitle("Caja")
                // Corregir prefills kind and concept from the entry and sets targetId, which puts
                // RegisterCash into correction mode. The amount field keeps whatever was typed
                // before.
                cash?.entries?.forEach { entry ->
                    CashRow(entry, enabled = !busy, onCorrect = {
                        targetId = entry.id
                        cashKind = entry.kind
                        cashConcept = entry.concept
                        step = MoneyStep.RegisterCash
                    })
                }
            }
        },
    )

    // Closing it only clears the flag. Nothing here reloads this dialog's data afterward.
    if (showCashClose) {
        ClassroomCashCloseDialog(
            repository = repository,
            classroomId = classroomId,
            classroomName = classroomName,
            onDismiss = { showCashClose = false },
        )
    }

    if (showReminder) {
        ClassroomReminderDialog(
            repository = repository,
            classroomId = classroomId,
            classroomName = classroomName,
            students = students.filter { it.pendingMinor > 0 },
            onDismiss = { showReminder = false },
        )
    }
}
