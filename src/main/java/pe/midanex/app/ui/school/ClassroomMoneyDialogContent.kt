/*
 * Shows a dialog for one classroom committee's money: fees, payments waiting for review,
 * per-student pending balances and a declared cash book. ClassroomMoneyDialog creates and
 * remembers every piece of state and passes the same MutableState handles to
 * ClassroomMoneyDialogContent, which draws one MoneyStep screen at a time. Each action button
 * sends its repository call through runAction. runAction launches on the dialog's scope, sets
 * busy, runs the call, then calls reloadMoney to refetch fees, pending, payments and cash before
 * posting a notice. Forms are checked by the *Missing helpers, with amounts parsed by solesToMinor
 * into integer cents and shown again through money and centsToSoles. Back and Inicio return to
 * Home first, and only Home closes the dialog.
 */
package pe.midanex.app.ui.school

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import pe.midanex.app.data.CashEntryDto
import pe.midanex.app.ui.components.MakiDialogTitle
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CashBookDto
import pe.midanex.app.data.ClassroomFeeDto
import pe.midanex.app.data.ClassroomPendingDto
import pe.midanex.app.data.ClassroomPendingEntryDto
import pe.midanex.app.data.FeePaymentDto
import pe.midanex.app.ui.components.MakiPrimaryButton

/**
 * Owns no state of its own: every MutableState is remembered by ClassroomMoneyDialog, which builds
 * a new instance each time its text slot recomposes, so writes here recompose the dialog and are
 * not lost when this object is rebuilt. fatalError is a plain Boolean copy of loadFailed taken
 * when the instance is built.
 */
internal class ClassroomMoneyDialogContent(
    private val fatalError: Boolean,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val classroomId: String,
    private val roster: List<ClassroomPendingEntryDto>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val step: MutableState<MoneyStep>,
    private val cash: MutableState<CashBookDto?>,
    private val busy: MutableState<Boolean>,
    private val feeConcept: MutableState<String>,
    private val feeAmount: MutableState<String>,
    private val feeKind: MutableState<String>,
    private val feeDue: MutableState<String>,
    private val cashKind: MutableState<String>,
    private val cashAmount: MutableState<String>,
    private val cashConcept: MutableState<String>,
    private val cashNote: MutableState<String>,
    private val receiptBytes: MutableState<ByteArray?>,
    private val showClose: MutableState<Boolean>,
    private val showReminder: MutableState<Boolean>,
    private val fees: MutableState<List<ClassroomFeeDto>>,
    private val pickedIds: MutableState<Set<String>>,
    private val chargeStudent: MutableState<String?>,
    private val chargeAmount: MutableState<String>,
    private val payments: MutableState<List<FeePaymentDto>>,
    private val notice: MutableState<String?>,
    private val pending: MutableState<ClassroomPendingDto?>,
    private val rejecting: MutableState<String?>,
    private val rejectReason: MutableState<String>,
    private val correctReason: MutableState<String>,
) {
    // Lets the dialog call the object like a composable function. The top of the Column depends on
    // loading, fatalError and step. After that the notice, the non-fatal error and a busy spinner
    // are always appended, in that order.
    @Composable
    operator fun invoke() {
        // rememberScrollState is keyed by its call position in the composition, so the scroll
        // offset survives recomposition even though this object is created anew.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // loading is true until the first reloadMoney finishes. reloadMoney also raises it on
            // every reload after an action, so the whole content is swapped for this spinner
            // during each refresh.
            if (loading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator()
                    Text("  Abriendo el dinero del aula\u2026")
                }
            } else if (fatalError) {
                // fatalError is set from error.value != null right after the first load, and
                // nothing on this branch writes error, so the non-null assertion depends on that
                // order.
                Text(
                    error.value!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Binding step.value to a local gives a stable smart-cast value, so the
                // Participants, Charge and Correct branches can read current.fee or current.entry
                // directly.
                when (val current = step.value) {
                    MoneyStep.Home -> {
                        // The notice from the server's cash book wins. The fixed sentence appears
                        // only while cash is null, which happens before a load or after the cash
                        // request failed inside reloadMoney.
                        val cashNotice = cash.value?.notice
                            ?: "Registro declarado por el comité; Maki no custodia ni mueve este dinero"
                        Text(
                            cashNotice,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Opening NewFee resets all four form fields each time, with the kind
                            // back on monthly, so a form left with back starts blank again.
                            MakiPrimaryButton(
                                "Nueva cuota",
                                {
                                    feeConcept.value = ""
                                    feeAmount.value = ""
                                    feeKind.value = "monthly"
                                    feeDue.value = ""
                                    step.value = MoneyStep.NewFee
                                },
                                Modifier.weight(1f),
                                !busy.value,
                            )
                            Spacer(Modifier.width(8.dp))
                            // The cash form is reset the same way. Any receipt bytes picked
                            // earlier are dropped, and the kind goes back to income.
                            TextButton(
                                onClick = {
                                    cashKind.value = "income"
                                    cashAmount.value = ""
                                    cashConcept.value = ""
                                    cashNote.value = ""
                                    receiptBytes.value = null
                                    step.value = MoneyStep.NewCash
                                },
                                enabled = !busy.value,
                            ) {
                                Text("Nueva caja")
                            }
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Both buttons in this row only raise flags. The close and reminder
                            // dialogs are drawn by ClassroomMoneyDialog after the AlertDialog,
                            // outside this content.
                            MakiPrimaryButton(
                                "Cierre del periodo",
                                { showClose.value = true },
                                Modifier.weight(1f),
                                !busy.value,
                            )
                            Spacer(Modifier.width(8.dp))
                            TextButton(onClick = { showReminder.value = true }, enabled = !busy.value) {
                                Text("Recordatorio")
                            }
                        }
                        SectionTitle("Cuotas del aula")
                        if (fees.value.isEmpty()) {
                            Text(
                                "Todavía no hay cuotas del comité en este aula.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Each fee row gets three callbacks: load its participants, open the
                        // charge form, and close the fee. FeeRow offers them only while the fee
                        // status is active.
                        for (fee in fees.value) {
                            FeeRow(
                                fee,
                                !busy.value,
                                {
                                    // Loading participants is a read, so it uses its own launch
                                    // instead of runAction: no reload or notice follows, and on
                                    // failure the step stays on Home with the error shown at the
                                    // bottom.
                                    scope.launch {
                                        busy.value = true
                                        // An error left from an earlier action is cleared so only
                                        // this load's failure can show.
                                        error.value = null
                                        try {
                                            // The saved ids seed the selection, so the
                                            // Participants screen opens with the current list
                                            // already marked. An empty list from the server leaves
                                            // nobody marked.
                                            pickedIds.value = repository.classroomFeeParticipants(fee.id).participantIds.toSet()
                                            // The step changes only after the ids arrive, so the
                                            // Participants screen never opens with the selection
                                            // of a different fee.
                                            step.value = MoneyStep.Participants(fee)
                                        } catch (e: Exception) {
                                            error.value = e.message
                                        } finally {
                                            // busy is reset in finally, so the buttons re-enable
                                            // whether the load succeeded or threw.
                                            busy.value = false
                                        }
                                    }
                                },
                                {
                                    // Opening the charge form from a fee row starts with no
                                    // student and an empty amount, unlike Cobrar in the pending
                                    // list, which fills both.
                                    chargeStudent.value = null
                                    chargeAmount.value = ""
                                    step.value = MoneyStep.Charge(fee)
                                },
                                {
                                    // A closed fee takes no more payments; what was paid stays.
                                    runAction(
                                        scope, busy, error, notice, repository, classroomId, loading,
                                        fees, pending, payments, cash,
                                        "Cuota cerrada: ya no recibe abonos.",
                                    ) {
                                        // After the reload this fee no longer has status active,
                                        // so FeeRow stops drawing its buttons and positionLabel
                                        // shows it as closed.
                                        repository.closeClassroomFee(fee.id)
                                    }
                                },
                            )
                        }
                        // Only payments with status pending or in_review are listed. Payments in
                        // any other status returned by classroomPayments are left out, and the
                        // heading counts the filtered list.
                        val pendingPayments = payments.value.filter {
                            it.status == "pending" || it.status == "in_review"
                        }
                        SectionTitle("Abonos por revisar y confirmar (${pendingPayments.size})")
                        if (pendingPayments.isEmpty()) {
                            Text(
                                "Nadie tiene un abono esperando revisión.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        for (payment in pendingPayments) {
                            // Both buttons in the row are disabled while busy, so one payment
                            // cannot be approved twice from overlapping taps.
                            PaymentRow(
                                payment,
                                !busy.value,
                                {
                                    // The same feePaymentApprove call moves a payment one stage
                                    // forward. When needsConfirmation is true the tap marks it
                                    // paid; otherwise it only marks it reviewed, so a payment
                                    // needs two separate taps before it counts as paid.
                                    runAction(
                                        scope, busy, error, notice, repository, classroomId, loading,
                                        fees, pending, payments, cash,
                                        if (payment.needsConfirmation) "Abono confirmado: quedó como pagado."
                                        else "Abono revisado. Confírmalo otra vez para marcarlo pagado.",
                                    ) {
                                        // The payment id is the only argument, so which stage the
                                        // payment moves to is decided by the server.
                                        repository.feePaymentApprove(payment.id)
                                    }
                                },
                                {
                                    // Rejecting takes two taps. The first only records which
                                    // payment is being rejected and clears the reason, so at most
                                    // one reason field is open at a time.
                                    rejecting.value = payment.id
                                    rejectReason.value = ""
                                },
                            )
                            // The reason field appears under the matching payment row. Tapping
                            // Rechazar on another payment moves the field there and discards the
                            // text already typed.
                            if (rejecting.value == payment.id) {
                                OutlinedTextField(
                                    rejectReason.value,
                                    { rejectReason.value = it },
                                    Modifier.fillMaxWidth(),
                                    label = { Text("Motivo del rechazo") },
                                )
                                // The button needs at least 3 characters after trimming, so "  no
                                // " trims to "no" and stays disabled. The reason is captured and
                                // rejecting is cleared before runAction, so the field closes even
                                // when the rejection then fails.
                                TextButton(
                                    onClick = {
                                        val reason = rejectReason.value.trim()
                                        rejecting.value = null
                                        runAction(
                                            scope, busy, error, notice, repository, classroomId, loading,
                                            fees, pending, payments, cash,
                                            "Abono rechazado.",
                                        ) {
                                            // The trimmed reason captured at tap time is sent, not
                                            // whatever the field holds later.
                                            repository.feePaymentReject(payment.id, reason)
                                        }
                                    },
                                    enabled = !busy.value && rejectReason.value.trim().length >= 3,
                                ) {
                                    Text("Rechazar abono")
                                }
                            }
                        }
                        SectionTitle("Pendientes por alumno")
                        // A null pending result, which is what a failed classroomPending call
                        // leaves, is treated as nobody owing rather than as an error.
                        val students = pending.value?.students ?: emptyList()
                        // Students with zero or negative pendingMinor are left out of this
                        // section.
                        val owing = students.filter { it.pendingMinor > 0L }
                        if (owing.isEmpty()) {
                            Text(
                                "Nadie tiene pendiente en las cuotas del comité.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Only the first 12 owing students get rows. With 15 owing, 12 rows show
                        // and the note below says "…y 3 más".
                        for (entry in owing.take(12)) {
                            // Charging needs an active fee to attach the payment to.
                            val canCharge = !busy.value && fees.value.any { it.status == "active" }
                            PendingRow(
                                entry,
                                canCharge,
                                {
                                    // The charge is tied to the first active fee in list order,
                                    // not to any fee the student's balance comes from. The null
                                    // check covers the list changing between drawing and the tap.
                                    val activeFee = fees.value.firstOrNull { it.status == "active" }
                                    if (activeFee != null) {
                                        chargeStudent.value = entry.studentId
                                        // The amount is prefilled with the whole pending balance:
                                        // 3550 becomes "35.50", which solesToMinor parses back to
                                        // 3550.
                                        chargeAmount.value = centsToSoles(entry.pendingMinor)
                                        step.value = MoneyStep.Charge(activeFee)
                                    }
                                },
                            )
                        }
                        // The note appears only when rows were cut, and its count is the number of
                        // owing students not drawn.
                        if (owing.size > 12) {
                            Text(
                                "…y ${owing.size - 12} más. Se ven completos en el panel del aula.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        SectionTitle("Caja del aula")
                        // Copying cash.value into a local lets the null check smart-cast book for
                        // the rest of the section.
                        val book = cash.value
                        if (book == null) {
                            Text("No se pudo leer la caja.", style = MaterialTheme.typography.bodySmall)
                        } else {
                            // Balance, income and expense come from the server already totalled.
                            // Nothing here adds up the entries.
                            Text(
                                "Saldo: ${money(book.balanceMinor)} · Entró ${money(book.incomeMinor)} · Salió ${money(book.expenseMinor)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            if (book.entries.isEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                Text("La caja está vacía.", style = MaterialTheme.typography.bodySmall)
                            }
                            // Only the first 8 entries are listed, with no note about any others.
                            for (cashEntry in book.entries.take(8)) {
                                CashRow(
                                    cashEntry,
                                    !busy.value,
                                    {
                                        // The reason is cleared on every open so text typed for an
                                        // earlier entry is not reused.
                                        correctReason.value = ""
                                        // The entry is carried inside the step, so the Correct
                                        // screen and its call use this row even after the book
                                        // reloads.
                                        step.value = MoneyStep.Correct(cashEntry)
                                    },
                                )
                            }
                        }
                    }

                    MoneyStep.NewFee -> {
                        Text(
                            "La cuota del comité se cobra aparte de las pensiones del colegio.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedTextField(
                            feeConcept.value,
                            { feeConcept.value = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Concepto") },
                        )
                        // The amount text is checked only through feeMissing and solesToMinor. The
                        // field itself accepts any text.
                        AmountField("Monto en soles", feeAmount.value, { feeAmount.value = it })
                        SectionTitle("Tipo")
                        Row {
                            // Each kind code is sent unchanged to classroomFeeCreate, and only
                            // bold text marks the chosen one.
                            for ((kind, label) in listOf(
                                "monthly" to "Mensual",
                                "uniform" to "Uniforme",
                                "material" to "Material",
                                "activity" to "Actividad",
                            )) {
                                TextButton(onClick = { feeKind.value = kind }, enabled = !busy.value) {
                                    Text(
                                        label,
                                        fontWeight = if (feeKind.value == kind) FontWeight.Bold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                        // The due date is free text. dueDateOk, called through feeMissing, accepts
                        // it only when blank or a real date.
                        OutlinedTextField(
                            feeDue.value,
                            { feeDue.value = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Vence (opcional)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        )
                        // feeMissing runs on every recomposition, so the hint and the button's
                        // enabled state follow each keystroke.
                        val missing = feeMissing(feeConcept, feeAmount, feeDue)
                        if (missing.isNotEmpty()) {
                            Text(
                                "Falta " + missing.joinToString(", "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        MakiPrimaryButton(
                            "Crear cuota para todo el aula",
                            {
                                // The amount is parsed again at tap time to get the cents Int the
                                // call needs. The button is enabled only when feeMissing found it
                                // valid, and a null here launches nothing.
                                val amount = solesToMinor(feeAmount.value)
                                if (amount != null) {
                                    runAction(
                                        scope, busy, error, notice, repository, classroomId, loading,
                                        fees, pending, payments, cash,
                                        "Cuota creada. Ya se puede anotar abonos.",
                                    ) {
                                        // The concept is trimmed, and a blank due date is sent as
                                        // null, so an optional date left empty never reaches the
                                        // repository as an empty string.
                                        repository.classroomFeeCreate(
                                            classroomId,
                                            feeConcept.value.trim(),
                                            feeKind.value,
                                            amount,
                                            feeDue.value.trim().ifBlank { null },
                                            emptyList(),
                                        )
                                        // These lines run only after classroomFeeCreate returns.
                                        // If it throws, they are skipped, so a failed create keeps
                                        // the form filled and the dialog on this step.
                                        feeConcept.value = ""
                                        feeAmount.value = ""
                                        feeDue.value = ""
                                        // Home is set inside the block, before runAction's reload,
                                        // so Home redraws from the refreshed lists once loading
                                        // ends.
                                        step.value = MoneyStep.Home
                                    }
                                }
                            },
                            enabled = !busy.value && missing.isEmpty(),
                            loading = busy.value,
                        )
                        // Creating always sends an empty participant list, so a fee starts for the
                        // whole classroom until Participants is saved.
                        Text(
                            "Sin lista de participantes, la cuota es de todo el aula. Si es solo para algunos, créala y después elige a quiénes con \"Participantes\".",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    is MoneyStep.Participants -> {
                        Text(current.fee.concept, fontWeight = FontWeight.Bold)
                        Text(
                            "Marca a quiénes les toca esta cuota. Si no marcas a nadie, la cuota es de todo el aula.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        if (roster.isEmpty()) {
                            Text("No hay alumnos en el aula todavía.", style = MaterialTheme.typography.bodySmall)
                        }
                        // The roster comes from the pending students, so this list is whoever
                        // classroomPending returned. When that call failed the roster is empty and
                        // the notice above is shown.
                        for (student in roster) {
                            // picked is read while drawing, and the toggle uses that value, so a
                            // tap adds or removes according to what the row showed.
                            val picked = pickedIds.value.contains(student.studentId)
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                TextButton(
                                    onClick = {
                                        pickedIds.value = if (picked) pickedIds.value - student.studentId
                                        else pickedIds.value + student.studentId
                                    },
                                    enabled = !busy.value,
                                ) {
                                    Text(if (picked) "Quitar" else "Marcar")
                                }
                                Text(student.studentName, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // The counter text follows the set's size, and an empty set is described
                        // as the whole classroom.
                        Text(
                            if (pickedIds.value.isEmpty()) "Sin nadie marcado: la cuota es de todo el aula."
                            else "${pickedIds.value.size} alumno(s) marcados.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The label and the success notice both switch on an empty selection.
                        // Saving an empty list makes the fee classroom-wide again.
                        MakiPrimaryButton(
                            if (pickedIds.value.isEmpty()) "Dejar la cuota para todo el aula"
                            else "Guardar ${pickedIds.value.size} participante(s)",
                            {
                                // The set is copied to a list before launching, so the call sends
                                // the selection as it was at the tap even if pickedIds changes
                                // while busy.
                                val ids = pickedIds.value.toList()
                                runAction(
                                    scope, busy, error, notice, repository, classroomId, loading,
                                    fees, pending, payments, cash,
                                    if (ids.isEmpty()) "Cuota para todo el aula." else "Participantes guardados.",
                                ) {
                                    // The same repository method is called with the ids as a
                                    // second argument here, whereas the Home fee row calls it with
                                    // only the fee id to read the list.
                                    repository.classroomFeeParticipants(current.fee.id, ids)
                                    step.value = MoneyStep.Home
                                }
                            },
                            enabled = !busy.value,
                            loading = busy.value,
                        )
                    }

                    is MoneyStep.Charge -> {
                        Text(current.fee.concept, fontWeight = FontWeight.Bold)
                        // The header reads the fee captured in the step, so it shows the fee as it
                        // was when the form opened, not as later reloads return it.
                        Text(
                            "${money(current.fee.amountMinor.toLong())} · ${positionLabel(current.fee)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("Alumno", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        if (roster.isEmpty()) {
                            Text("No hay alumnos en el aula todavía.", style = MaterialTheme.typography.bodySmall)
                        }
                        // Every roster student is listed, including those who owe nothing. The
                        // selected one gets a leading dot.
                        for (student in roster) {
                            val selected = chargeStudent.value == student.studentId
                            val pendingMinor = student.pendingMinor
                            // A fee of 5000 cents and a student owing 1200 prefill "12.00". A
                            // student owing 0 prefills the full "50.00".
                            TextButton(
                                onClick = {
                                    chargeStudent.value = student.studentId
                                    // Suggest what the student still owes, or the full fee when nothing is pending.
                                    chargeAmount.value = if (pendingMinor > 0L) centsToSoles(pendingMinor)
                                    else centsToSoles(current.fee.amountMinor.toLong())
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy.value,
                            ) {
                                Text(
                                    (if (selected) "● " else "") + student.studentName +
                                        if (pendingMinor > 0L) " · debe ${money(pendingMinor)}" else "",
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // Any positive amount passes. Nothing here caps it at the fee or at the
                        // pending balance.
                        AmountField("Monto que entrega en soles", chargeAmount.value, { chargeAmount.value = it })
                        Text(
                            "Se aceptan abonos por partes: el pendiente se calcula solo.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // chargeMissing needs both a selected student and a parseable positive
                        // amount before the button enables.
                        val missing = chargeMissing(chargeStudent, chargeAmount)
                        if (missing.isNotEmpty()) {
                            Text(
                                "Falta " + missing.joinToString(", "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        MakiPrimaryButton(
                            "Anotar abono en efectivo",
                            {
                                // Reading chargeStudent into a local smart-casts it to String and
                                // fixes which student is charged before the launch.
                                val studentId = chargeStudent.value
                                if (studentId != null) {
                                    val amount = solesToMinor(chargeAmount.value)
                                    if (amount != null) {
                                        // The success text points to the payments section, where
                                        // the new cash payment should appear after the reload if
                                        // the server lists it as pending or in review.
                                        runAction(
                                            scope, busy, error, notice, repository, classroomId, loading,
                                            fees, pending, payments, cash,
                                            "Abono anotado. Confírmalo en \"Abonos por confirmar\".",
                                        ) {
                                            repository.classroomChargeCash(current.fee.id, studentId, amount)
                                            // Clearing happens only after classroomChargeCash
                                            // returns. A failed call keeps the student and amount
                                            // selected.
                                            chargeStudent.value = null
                                            chargeAmount.value = ""
                                            step.value = MoneyStep.Home
                                        }
                                    }
                                }
                            },
                            enabled = !busy.value && missing.isEmpty(),
                            loading = busy.value,
                        )
                        Text(
                            "Lo anotado queda pendiente hasta que el comité lo revise y lo confirme: dos pasos, para que nadie marque pagado de un solo toque.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    MoneyStep.NewCash -> {
                        Text(
                            "Anota lo que el comité recibe o gasta. La caja es un registro declarado: Maki no custodia ni mueve este dinero.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        SectionTitle("Movimiento")
                        Row {
                            // Only two kinds can be picked here, income and expense, and bold
                            // marks the current one.
                            TextButton(onClick = { cashKind.value = "income" }, enabled = !busy.value) {
                                Text(
                                    "Entrada",
                                    fontWeight = if (cashKind.value == "income") FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                            TextButton(onClick = { cashKind.value = "expense" }, enabled = !busy.value) {
                                Text(
                                    "Salida",
                                    fontWeight = if (cashKind.value == "expense") FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                        AmountField("Monto en soles", cashAmount.value, { cashAmount.value = it })
                        OutlinedTextField(
                            cashConcept.value,
                            { cashConcept.value = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Concepto") },
                        )
                        OutlinedTextField(
                            cashNote.value,
                            { cashNote.value = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Nota (opcional)") },
                        )
                        Spacer(Modifier.height(4.dp))
                        // The picker result is handled in ClassroomMoneyDialog, which loads the
                        // image into receiptBytes through loadReceiptPhoto. The label here only
                        // reflects whether bytes are present.
                        TextButton(
                            onClick = {
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                            enabled = !busy.value,
                        ) {
                            Text(if (receiptBytes.value == null) "Adjuntar comprobante" else "Comprobante adjunto")
                        }
                        // The note and receipt are optional, so cashMissing checks only the amount
                        // and the concept.
                        val missing = cashMissing(cashAmount, cashConcept)
                        if (missing.isNotEmpty()) {
                            Text(
                                "Falta " + missing.joinToString(", "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        MakiPrimaryButton(
                            "Anotar en la caja",
                            {
                                // All form values are read into locals before runAction, so the
                                // call gets the values as they were at the tap and clearing the
                                // state afterwards cannot change them.
                                val amount = solesToMinor(cashAmount.value)
                                if (amount != null) {
                                    val kind = cashKind.value
                                    val concept = cashConcept.value.trim()
                                    // A blank note is sent as null, and the receipt is null when
                                    // no image was attached.
                                    val note = cashNote.value.trim().ifBlank { null }
                                    val receipt = receiptBytes.value
                                    runAction(
                                        scope, busy, error, notice, repository, classroomId, loading,
                                        fees, pending, payments, cash,
                                        "Movimiento anotado en la caja.",
                                    ) {
                                        repository.classroomCashAdd(classroomId, kind, amount, concept, note, receipt)
                                        // These fields are cleared only after classroomCashAdd
                                        // returns, so a failed add keeps the typed text and the
                                        // attached receipt. cashKind is left as chosen.
                                        cashAmount.value = ""
                                        cashConcept.value = ""
                                        cashNote.value = ""
                                        receiptBytes.value = null
                                        step.value = MoneyStep.Home
                                    }
                                }
                            },
                            enabled = !busy.value && missing.isEmpty(),
                            loading = busy.value,
                        )
                        // The correction flow this text describes starts from the Corregir button
                        // in CashRow on Home.
                        Text(
                            "Una fila anotada no se edita ni se borra: si hubo un error se corrige con una fila en contra, desde la lista de la caja.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    is MoneyStep.Correct -> {
                        Text(
                            "Corregir no borra: se anota una fila en contra con el mismo monto y el motivo queda en el libro.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The kind label and amount come from the entry stored in the step,
                        // formatted with the same helpers as the cash list.
                        Text(
                            "${cashKindLabel(current.entry.kind)} · ${money(current.entry.amountMinor.toLong())}",
                            fontWeight = FontWeight.Bold,
                        )
                        Text(current.entry.concept, style = MaterialTheme.typography.bodySmall)
                        // An already corrected entry shows only this warning and no form, matching
                        // CashRow's disabled Corregir button.
                        if (current.entry.corrected) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Ese movimiento ya tiene su corrección en el libro.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            OutlinedTextField(
                                correctReason.value,
                                { correctReason.value = it },
                                Modifier.fillMaxWidth(),
                                label = { Text("Motivo de la corrección") },
                            )
                            // The reason must reach 5 trimmed characters. For "abc" the length is
                            // 3 and the hint reads "Faltan 2 letra(s)". At length 0 no hint is
                            // shown, and the button stays disabled until length 5.
                            val length = correctReason.value.trim().length
                            if (length in 1 until 5) {
                                Text(
                                    "Faltan ${5 - length} letra(s) en el motivo.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            MakiPrimaryButton(
                                "Anotar corrección en contra",
                                {
                                    // The reason is trimmed at tap time, and the entry id comes
                                    // from the step, so the counter entry targets the row chosen
                                    // in the list.
                                    val reason = correctReason.value.trim()
                                    runAction(
                                        scope, busy, error, notice, repository, classroomId, loading,
                                        fees, pending, payments, cash,
                                        "Corrección anotada: el saldo ya la incluye.",
                                    ) {
                                        repository.classroomCashCorrect(current.entry.id, reason)
                                        correctReason.value = ""
                                        step.value = MoneyStep.Home
                                    }
                                },
                                enabled = !busy.value && correctReason.value.trim().length >= 5,
                                loading = busy.value,
                            )
                        }
                    }
                }
            }
            // runAction clears the notice at its start and sets it on success, so a message stays
            // visible across later steps until the next action.
            val message = notice.value
            if (message != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    message,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A fatal error is already shown in place of the content.
            val shownError = if (fatalError) null else error.value
            if (shownError != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    shownError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // busy is raised by runAction and by the participants load, and this spinner is drawn
            // in addition to the loading state on the primary buttons.
            if (busy.value) {
                Spacer(Modifier.height(8.dp))
                CircularProgressIndicator()
            }
        }
    }
}

/** Dinero del comité — cuotas, abonos con segunda firma, pendientes, caja, cierre y recordatorios. */
@Composable
fun ClassroomMoneyDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
) {
    // rememberCoroutineScope ties the scope to the dialog's place in the composition, so launched
    // actions are cancelled when the dialog leaves it.
    val scope = rememberCoroutineScope()
    // The context is captured here so the picker callback can pass it to loadReceiptPhoto.
    val context = LocalContext.current
    // loading starts true, so the first frame shows the spinner before LaunchedEffect has run.
    val loading = remember { mutableStateOf(true) }
    // Set only by the first load: without the classroom's fees there is nothing to show.
    val loadFailed = remember { mutableStateOf(false) }
    // error is shared by the first load, every runAction and the participants load. notice holds
    // only success messages.
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // step chooses which screen the content draws, and it starts on Home each time the dialog
    // enters the composition.
    val step = remember { mutableStateOf<MoneyStep>(MoneyStep.Home) }
    val fees = remember { mutableStateOf<List<ClassroomFeeDto>>(emptyList()) }
    val pending = remember { mutableStateOf<ClassroomPendingDto?>(null) }
    val payments = remember { mutableStateOf<List<FeePaymentDto>>(emptyList()) }
    val cash = remember { mutableStateOf<CashBookDto?>(null) }
    val feeConcept = remember { mutableStateOf("") }
    val feeAmount = remember { mutableStateOf("") }
    // These defaults match the resets done by the Home buttons before each form opens.
    val feeKind = remember { mutableStateOf("monthly") }
    val feeDue = remember { mutableStateOf("") }
    val cashKind = remember { mutableStateOf("income") }
    val cashAmount = remember { mutableStateOf("") }
    val cashConcept = remember { mutableStateOf("") }
    val cashNote = remember { mutableStateOf("") }
    // receiptBytes holds the picked image until the cash entry is saved or the cash form is
    // reopened.
    val receiptBytes = remember { mutableStateOf<ByteArray?>(null) }
    val showClose = remember { mutableStateOf(false) }
    val showReminder = remember { mutableStateOf(false) }
    // pickedIds is filled by the participants load and edited on the Participants screen.
    val pickedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val chargeStudent = remember { mutableStateOf<String?>(null) }
    val chargeAmount = remember { mutableStateOf("") }
    val rejecting = remember { mutableStateOf<String?>(null) }
    val rejectReason = remember { mutableStateOf("") }
    val correctReason = remember { mutableStateOf("") }
    // A cancelled pick gives a null uri and leaves receiptBytes as it was. A chosen image is read
    // in a coroutine on the dialog's scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { loadReceiptPhoto(busy, context, uri, receiptBytes, notice, error) }
    }

    // The load reruns when classroomId changes. loadFailed is computed right after reloadMoney
    // returns, so only this load can switch the content to the fatal error view, and failures of
    // later reloads show as ordinary errors.
    LaunchedEffect(classroomId) {
        reloadMoney(repository, classroomId, loading, error, fees, pending, payments, cash)
        loadFailed.value = error.value != null
    }

    // From a form, back returns to Home; only from Home it closes the dialog.
    fun goBack() {
        // goBack serves BackHandler, onDismissRequest and the Inicio button alike. The title's
        // close action calls onDismiss directly and closes from any step.
        if (step.value == MoneyStep.Home) onDismiss() else step.value = MoneyStep.Home
    }
    BackHandler { goBack() }

    // The roster for Participants, Charge and the reminder comes from the pending result, so it is
    // empty when classroomPending failed or has not loaded yet.
    val roster = pending.value?.students.orEmpty()
    // Taps outside are ignored, and the dialog's other dismiss requests go through goBack instead
    // of closing directly.
    AlertDialog(
        onDismissRequest = ::goBack,
        properties = DialogProperties(dismissOnClickOutside = false),
        title = {
            MakiDialogTitle(
                title = "Dinero del comité · $classroomName",
                onDismiss = onDismiss,
                subtitle = "Lo maneja el comité del aula · Maki no custodia dinero",
            )
        },
        confirmButton = {
            if (step.value != MoneyStep.Home) {
                // Inicio appears only away from Home and is disabled while busy, so it cannot
                // leave a form during an action.
                TextButton(onClick = ::goBack, enabled = !busy.value) { Text("Inicio") }
            }
        },
        text = {
            ClassroomMoneyDialogContent(
                loadFailed.value, scope, repository, classroomId, roster, picker, loading, error, step, cash, busy,
                feeConcept, feeAmount, feeKind, feeDue, cashKind, cashAmount, cashConcept, cashNote, receiptBytes,
                showClose, showReminder, fees, pickedIds, chargeStudent, chargeAmount, payments, notice, pending,
                rejecting, rejectReason, correctReason,
            )()
        },
    )

    // The close and reminder dialogs are drawn after and outside the AlertDialog, and each one
    // clears its own flag when dismissed.
    if (showClose.value) {
        ClassroomCashCloseDialog(repository, classroomId, classroomName) { showClose.value = false }
    }
    if (showReminder.value) {
        // Only students with a positive pending amount are passed to the reminder dialog.
        ClassroomReminderDialog(repository, classroomId, classroomName, roster.filter { it.pendingMinor > 0 }) {
            showReminder.value = false
        }
    }
}

// Fees are the one required list: when they fail, error is set and the other three keep their
// values. The other lists fail on their own, so one broken section doesn't hide the rest.
private suspend fun reloadMoney(
    repository: AuthRepository,
    classroomId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    fees: MutableState<List<ClassroomFeeDto>>,
    pending: MutableState<ClassroomPendingDto?>,
    payments: MutableState<List<FeePaymentDto>>,
    cash: MutableState<CashBookDto?>,
) {
    // loading covers the whole refresh, so the content shows its spinner on every call, including
    // reloads after actions.
    loading.value = true
    try {
        // fees is fetched first and outside runCatching. If it throws, the three later calls are
        // skipped and the catch below records the error.
        fees.value = repository.classroomFees(classroomId)
        // A failed pending or cash call writes null and a failed payments call writes an empty
        // list, replacing what was shown before.
        pending.value = runCatching { repository.classroomPending(classroomId) }.getOrNull()
        payments.value = runCatching { repository.classroomPayments(classroomId) }.getOrDefault(emptyList())
        cash.value = runCatching { repository.classroomCash(classroomId) }.getOrNull()
    } catch (e: Exception) {
        // The fixed text is used when the exception has no message. reloadMoney never clears error
        // on success; runAction clears it before each action.
        error.value = e.message ?: "No se pudo abrir el dinero del aula"
    } finally {
        // loading is reset in finally, so the spinner always ends, even when the fees call throws.
        loading.value = false
    }
}

// Ejecuta la acción, recarga las cuatro listas y muestra el aviso de éxito; a failure keeps the
// form as typed and shows the error.
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    repository: AuthRepository,
    classroomId: String,
    loading: MutableState<Boolean>,
    fees: MutableState<List<ClassroomFeeDto>>,
    pending: MutableState<ClassroomPendingDto?>,
    payments: MutableState<List<FeePaymentDto>>,
    cash: MutableState<CashBookDto?>,
    success: String,
    block: suspend () -> Unit,
) {
    // All steps run in one coroutine on the dialog's scope, so the reload starts only after block
    // returns, and the success notice is set only after the reload.
    scope.launch {
        busy.value = true
        // Clearing error and notice at the start means only this action's outcome is shown.
        error.value = null
        notice.value = null
        try {
            // If block throws, the reload and notice are skipped. The form keeps its values
            // because each block clears its fields only after its repository call.
            block()
            // reloadMoney catches its own exceptions and does not rethrow them, so a failed
            // refresh does not reach the catch below.
            reloadMoney(repository, classroomId, loading, error, fees, pending, payments, cash)
            notice.value = success
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo completar la acción"
        } finally {
            // busy is reset in finally, so buttons re-enable after success, failure or
            // cancellation.
            busy.value = false
        }
    }
}

// Each *Missing returns readable phrases for the fields not valid yet; empty enables the button.
private fun feeMissing(feeConcept: MutableState<String>, feeAmount: MutableState<String>, feeDue: MutableState<String>): List<String> =
    buildList {
        // The concept needs 3 characters after trimming, so "  ab " is still reported as missing.
        if (feeConcept.value.trim().length < 3) add("el concepto (3 letras)")
        if (solesToMinor(feeAmount.value) == null) add("el monto en soles")
        // The phrase shows the expected form; dueDateOk accepts blank text or any real date in
        // that form.
        if (!dueDateOk(feeDue.value)) add("la fecha como 2026-03-31")
    }

private fun chargeMissing(chargeStudent: MutableState<String?>, chargeAmount: MutableState<String>): List<String> = buildList {
    // chargeStudent becomes non-null only by tapping a roster student on the Charge screen or
    // through Cobrar in the pending list.
    if (chargeStudent.value == null) add("el alumno")
    if (solesToMinor(chargeAmount.value) == null) add("el monto en soles")
}

private fun cashMissing(cashAmount: MutableState<String>, cashConcept: MutableState<String>): List<String> = buildList {
    if (solesToMinor(cashAmount.value) == null) add("el monto en soles")
    // Same 3-character rule as the fee concept. The optional note is not checked.
    if (cashConcept.value.trim().length < 3) add("el concepto (3 letras)")
}

@Composable
private fun SectionTitle(title: String) {
    // Each section heading gets space above it and a divider under it, so the sections stay apart
    // in the scrolling list.
    Spacer(Modifier.height(12.dp))
    // titleSmall in bold sets headings apart from the bodySmall text used for rows.
    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    HorizontalDivider(modifier = Modifier.padding(top = 2.dp, bottom = 4.dp))
}


@Composable
private fun AmountField(label: String, value: String, onChange: (String) -> Unit) {
    // The decimal keyboard only suggests the input. The text is still checked by solesToMinor, and
    // the hint below shows the expected two-decimal form.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    // The hint is drawn under every amount field, on the fee, charge and cash forms alike.
    Text("Escribe soles con dos decimales, por ejemplo 35.00.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Formats cents with a soles prefix: 3550 becomes "S/ 35.50".
 */
internal fun money(minor: Long): String = "S/ " + centsToSoles(minor)

/**
 * Works on the absolute value and adds the sign in front, so the remainder is never negative:
 * -1205 gives "-12.05" and 7 gives "0.07".
 */
private fun centsToSoles(minor: Long): String {
    val sign = if (minor < 0L) "-" else ""
    val value = if (minor < 0L) -minor else minor
    // Integer division splits whole soles and cents: 100005 gives 1000 and 5, and padStart turns
    // the 5 into "05", giving "1000.05".
    return sign + value / 100 + "." + (value % 100).toString().padStart(2, '0')
}

// Acepta hasta 7 enteros y 2 decimales; devuelve céntimos o null si no es un monto positivo válido.
private fun solesToMinor(text: String): Int? {
    // Strips a soles prefix and spaces and treats a comma as the decimal point, so "S/ 35,50"
    // becomes "35.50". A thousands separator such as "1,234.50" becomes "1.234.50", which the
    // regex then rejects.
    val cleaned = text.trim().replace("S/", "").replace(" ", "").replace(",", ".")
    // Text that is empty after cleaning, such as "S/ " alone, returns null.
    if (cleaned.isEmpty()) return null
    // Only digits and one dot pass, so signs and letters fail here. "12." and "12.5" pass with
    // zero or one decimal.
    if (!Regex("^\\d{1,7}(\\.\\d{0,2})?$").matches(cleaned)) return null
    // After the regex there is at most one dot, so split gives one or two parts.
    val parts = cleaned.split(".")
    // The regex allows only 1 to 7 digits before the dot, so this parse always fits in a Long.
    val whole = parts[0].toLongOrNull() ?: return null
    // A missing or short fraction is padded on the right: "12.5" gives 50 cents, and "12." pads ""
    // to "00" and gives 0.
    val cents = parts.getOrNull(1)?.padEnd(2, '0')?.toLongOrNull() ?: 0L
    // Example: "35.50" gives 35*100 + 50 = 3550. The largest accepted text, seven nines followed
    // by ".99", gives 999999999, which is below Int.MAX_VALUE. So the check below in practice
    // rejects only a zero total such as "0.00".
    val total = whole * 100 + cents
    if (total > 0L && total <= Int.MAX_VALUE) return total.toInt()
    return null
}

// Vacío es válido (fecha opcional); si no, debe ser una fecha real en formato AAAA-MM-DD.
private fun dueDateOk(text: String): Boolean {
    val value = text.trim()
    // Blank text is valid because the due date is optional, and a blank is sent as null by the
    // create call.
    if (value.isEmpty()) return true
    // The regex requires a four-digit year and two-digit month and day. LocalDate.parse then
    // rejects impossible values, such as month 13 or day 30 of February.
    if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) return false
    // LocalDate.parse uses the ISO date form, and runCatching turns its parse exception into
    // false.
    return runCatching { LocalDate.parse(value) }.isSuccess
}

/**
 * Draws one fee block followed by a divider. The parent passes enabled as !busy, so every button
 * here is disabled during any action.
 */
@Composable
private fun FeeRow(
    fee: ClassroomFeeDto,
    enabled: Boolean,
    onParticipants: () -> Unit,
    onRecordPayment: () -> Unit,
    onClose: () -> Unit,
) {
    // Shows the concept, the amount with positionLabel, the paid total and the counts. The
    // buttons only forward to callbacks from the dialog, and only an active fee offers them.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(fee.concept, fontWeight = FontWeight.Bold)
        // positionLabel supplies "cerrada", a participant count or the whole classroom after the
        // amount.
        Text("${money(fee.amountMinor.toLong())} · ${positionLabel(fee)}", style = MaterialTheme.typography.bodySmall)
        // paidMinor is a Long and is formatted directly, while amountMinor is widened with toLong
        // before money.
        Text(
            "Pagado ${money(fee.paidMinor)} · ${fee.paidCount} al día, ${fee.pendingCount} pendientes",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The same status check as positionLabel's decides whether buttons show, so a closed fee
        // shows only its totals.
        if (fee.status == "active") {
            Row {
                TextButton(onClick = onRecordPayment, enabled = enabled) { Text("Registrar pago") }
                TextButton(onClick = onParticipants, enabled = enabled) { Text("Participantes") }
                TextButton(onClick = onClose, enabled = enabled) { Text("Cerrar") }
            }
        }
    }
    // The divider sits outside the Column, so it spans the full width below the padded content.
    HorizontalDivider()
}

/**
 * Draws one payment block. The confirm and reject actions are passed in by the dialog, which
 * routes confirm to feePaymentApprove and reject to the inline reason field.
 */
@Composable
private fun PaymentRow(payment: FeePaymentDto, enabled: Boolean, onConfirm: () -> Unit, onReject: () -> Unit) {
    // The status words, the hint and the confirm button label all switch on needsConfirmation.
    // Both buttons share the enabled flag passed in.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text("${payment.studentName} · ${money(payment.amountMinor.toLong())}", fontWeight = FontWeight.Bold)
        // The if expression is the right operand of +, so one of the two status words is added at
        // the end of the line.
        Text(
            "${payment.feeConcept} · ${paymentMethodLabel(payment.method)} · " +
                if (payment.needsConfirmation) "ya revisado" else "sin revisar",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            if (payment.needsConfirmation) {
                "Falta la segunda firma para marcarlo pagado."
            } else {
                "Primero se revisa; después se confirma."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row {
            TextButton(onClick = onConfirm, enabled = enabled) {
                // The label says review or confirm, but both call the same onConfirm callback.
                Text(if (payment.needsConfirmation) "Confirmar pago" else "Revisar pago")
            }
            TextButton(onClick = onReject, enabled = enabled) { Text("Rechazar") }
        }
    }
    HorizontalDivider()
}

/**
 * Draws one owing student with a Cobrar button. enabled comes from canCharge, so the button is off
 * whenever no fee is active.
 */
@Composable
private fun PendingRow(student: ClassroomPendingEntryDto, enabled: Boolean, onCharge: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the name and balance take the remaining width, which pushes Cobrar to
        // the row's end.
        Text(
            "${student.studentName} · ${money(student.pendingMinor)} pendiente",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onCharge, enabled = enabled) { Text("Cobrar") }
    }
}

/**
 * Draws one cash entry with its kind, amount and concept, plus a Corregir button that opens the
 * Correct step.
 */
@Composable
private fun CashRow(entry: CashEntryDto, enabled: Boolean, onCorrect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // " (corregido)" is added only when the entry's corrected flag is true, matching the
        // disabled button beside it.
        Text(
            "${cashKindLabel(entry.kind)} ${money(entry.amountMinor.toLong())} · ${entry.concept}" +
                if (entry.corrected) " (corregido)" else "",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        // Once an entry is marked corrected its button stays disabled, so each entry can be
        // corrected from here only once.
        TextButton(onClick = onCorrect, enabled = enabled && !entry.corrected) { Text("Corregir") }
    }
}

/**
 * Unknown method codes are shown exactly as received.
 */
private fun paymentMethodLabel(method: String): String = when (method) {
    "yape" -> "Yape"
    "cash" -> "efectivo"
    "bcp" -> "BCP"
    else -> method
}

/**
 * Any kind other than these two falls through unchanged and still displays.
 */
private fun cashKindLabel(kind: String): String = when (kind) {
    "income" -> "Ingreso"
    "expense" -> "Gasto"
    else -> kind
}

/**
 * Returns the short label shown after the amount in fee rows and in the Charge header.
 */
private fun positionLabel(fee: ClassroomFeeDto): String {
    // Checked first, so any status other than "active" shows as closed, even for a selective fee.
    // Only active fees show a participant count or the whole classroom.
    if (fee.status != "active") return "cerrada"
    // participantCount is shown as received, so a selective fee with a count of 0 reads "0
    // participantes".
    if (fee.selective) return "${fee.participantCount} participantes"
    return "todo el aula"
}
