/*
 * Shows a guardian's fees in one dialog, grouped by student, and lets them declare payment of a
 * pending or rejected fee by choosing a method and uploading a voucher image. On entry, reload()
 * fetches the list from the repository. Tapping a fee's declare button stores it in paying, which
 * opens the payment form under that row. The picker callback prepares the chosen image off the
 * main thread, sends it with the fee, student and method, then fetches the list again. While busy
 * is true, every control is disabled, and back or dismiss close the open form before the dialog.
 */
package pe.midanex.app.ui.shell

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StudentFeeDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.util.ImagePrep

/**
 * "Mis cuotas" del apoderado.
 *
 * Muestra las cuotas de todos sus hijos y, por cada una pendiente o rechazada, declara el pago con
 * voucher. Declarar no confirma: la cuota queda en revisión hasta que el colegio la confirme.
 */
@Composable
fun StudentFeesDialog(repository: AuthRepository, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var fees by remember { mutableStateOf<List<StudentFeeDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Covers only the voucher upload; loading covers list fetches, so the two spinners are
    // independent.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // La cuota que se está declarando y el método elegido. El método se fija antes de subir el voucher.
    var paying by remember { mutableStateOf<StudentFeeDto?>(null) }
    // Only the method buttons change this, so the last choice carries over when another fee's form
    // is opened.
    var method by remember { mutableStateOf("yape") }

    // On failure the previous fees list is kept as is and only error changes; a null exception
    // message falls back to the fixed text.
    suspend fun reload() {
        loading = true
        error = null
        try {
            fees = repository.feesMine()
        } catch (e: Exception) {
            error = e.message ?: "No se pudieron cargar tus cuotas"
        } finally {
            loading = false
        }
    }

    // The Unit key runs the first load once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // paying is read into target when the result arrives, so a cancelled pick (null uri) or an
    // already closed form sends nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val target = paying
        if (uri != null && target != null) {
            scope.launch {
                busy = true
                error = null
                notice = null
                try {
                    // The image preparation runs on the IO dispatcher and only its bytes are
                    // uploaded.
                    val v = withContext(Dispatchers.IO) { ImagePrep.prepareChat(context, uri) }
                    repository.feePayWithVoucher(target.feeId, target.studentId, method, v.bytes)
                    notice = "Pago enviado: ${target.concept} quedó en revisión. El colegio lo confirma."
                    // The form closes only after a successful upload; on failure paying stays set
                    // so the guardian can pick another image and retry.
                    paying = null
                    // This refetch is inside the same try, so if it fails the success notice and
                    // an error are both shown.
                    fees = repository.feesMine()
                } catch (e: Exception) {
                    error = e.message ?: "No se pudo enviar el pago"
                } finally {
                    busy = false
                }
            }
        }
    }

    // Back first closes an open payment form; a second press calls onDismiss.
    BackHandler { if (paying != null) paying = null else onDismiss() }

    // No confirm button is given and outside taps are disabled, so the dialog closes through the
    // title's dismiss, back, or the dismiss request below.
    AlertDialog(
        onDismissRequest = { if (paying != null) paying = null else onDismiss() },
        confirmButton = { },
        title = { MakiDialogTitle("Mis cuotas", onDismiss) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // loading is checked first, so the list is hidden during any fetch; after a failed
                // first load fees is empty and the "all paid" text shows together with the error.
                when {
                    loading -> Row {
                        CircularProgressIndicator(); Text("  Cargando tus cuotas…")
                    }
                    fees.isEmpty() -> Text("No tienes cuotas pendientes. Todo al día.")
                    else -> {
                        // groupBy keeps students in order of first appearance, and the name and
                        // classroom headers come from each student's first fee.
                        fees.groupBy { it.studentId }.forEach { (_, kids) ->
                            val head = kids.first()
                            Text(head.studentName, fontWeight = FontWeight.Bold)
                            Text(head.classroomName, style = MaterialTheme.typography.bodySmall)
                            kids.forEach { fee ->
                                Text(
                                    "• ${fee.concept} · ${money(fee.amountMinor)} · ${feeStatusLabel(fee.status)}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Declarar solo aplica a las que se deben: pendiente o rechazada (para reintentar).
                                if (fee.status == "pending" || fee.status == "rejected") {
                                    TextButton(
                                        onClick = { paying = fee; error = null; notice = null },
                                        enabled = !busy,
                                    ) { Text(if (fee.status == "rejected") "Volver a declarar el pago" else "Ya pagué") }
                                }
                                // Both ids must match, so the form opens under one row only, even
                                // if the same feeId appears for several students.
                                if (paying?.feeId == fee.feeId && paying?.studentId == fee.studentId) {
                                    Text("¿Cómo pagaste? Elige Yape o BCP y después la foto del voucher.",
                                        style = MaterialTheme.typography.bodySmall)
                                    Row {
                                        TextButton(onClick = { method = "yape" }, enabled = !busy) {
                                            Text(if (method == "yape") "• Yape" else "Yape")
                                        }
                                        TextButton(onClick = { method = "bcp" }, enabled = !busy) {
                                            Text(if (method == "bcp") "• BCP" else "BCP")
                                        }
                                    }
                                    // The picker is filtered to image MIME types; the upload
                                    // itself starts in the picker callback, not here.
                                    MakiPrimaryButton(
                                        text = "Subir foto del voucher",
                                        onClick = { picker.launch(arrayOf("image/*")) },
                                        enabled = !busy,
                                        loading = busy,
                                    )
                                    TextButton(onClick = { paying = null }, enabled = !busy) { Text("Cancelar") }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            HorizontalDivider()
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
                // Notice, error and the upload spinner sit below the list, so they stay visible
                // whichever fee row is open.
                notice?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                if (busy) { Spacer(Modifier.height(8.dp)); CircularProgressIndicator() }
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}

/**
 * Splits minor units into whole and two-digit cents, e.g. 12345 gives "S/ 123.45" and 5 gives "S/
 * 0.05".
 */
private fun money(minor: Int): String {
    val soles = minor / 100
    val cents = (minor % 100).toString().padStart(2, '0')
    return "S/ $soles.$cents"
}

/**
 * Any status not listed, including "pending", is shown as "por pagar".
 */
private fun feeStatusLabel(status: String): String = when (status) {
    "paid" -> "pagado"
    "in_review" -> "en revisión"
    "rejected" -> "rechazado"
    else -> "por pagar"
}
