/*
 * Shows a dialog that loads the user's identity-verification record when it first appears, then
 * lets the user start a verification, upload three kinds of document image, and see the review
 * status. All shared state lives in remembered Compose state. `verification` holds the latest
 * record returned by any repository call, `loading` covers only the first fetch, `busy` covers the
 * start and upload calls, and `error` holds the most recent failure message. Uploads go through a
 * media-picker launcher whose callback reads `pickType`, so a document button must set `pickType`
 * before it opens the picker. Each successful repository call replaces `verification`, which
 * recomposes the status text and the document buttons.
 */
package pe.midanex.app.ui.shell

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.VerificationDto
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.util.ImagePrep

/**
 * Keys are the type strings passed to `verificationUpload` and matched against each document's
 * type. The map's iteration order (front, back, selfie) sets the order of the buttons on screen.
 */
private val verificationLabels = mapOf(
    "dni_front" to "DNI frontal",
    "dni_back" to "DNI reverso",
    "selfie" to "Selfie",
)

@Composable
fun VerificationDialog(
    repository: AuthRepository,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var verification by remember { mutableStateOf<VerificationDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A document button sets this just before it launches the picker, and the picker callback
    // reads it to tag the upload, so the default only matters until the first pick.
    var pickType by remember { mutableStateOf("dni_front") }

    // The picker returns a null uri when the user backs out without choosing, and then nothing
    // happens.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                busy = true
                error = null
                try {
                    // Image preparation runs on the IO dispatcher, and the upload then sends the
                    // prepared bytes under the type chosen when the picker was opened.
                    val prepared = withContext(Dispatchers.IO) {
                        ImagePrep.prepareChat(context, uri)
                    }
                    // The server's returned record replaces the local one, so the done marks and
                    // the document count come from the server, not from local tracking.
                    verification = repository.verificationUpload(pickType, prepared.bytes)
                } catch (e: Exception) {
                    error = e.message ?: "No se pudo subir el documento"
                } finally {
                    busy = false
                }
            }
        }
    }

    // Keyed on `Unit`, so the status fetch runs once each time the dialog enters composition and
    // not on recomposition.
    LaunchedEffect(Unit) {
        loading = true
        error = null
        try {
            verification = repository.verificationMe()
        } catch (e: Exception) {
            error = e.message ?: "No se pudo consultar la verificación"
        } finally {
            loading = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Verificar identidad") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Sube DNI frontal, DNI reverso y una selfie. Son datos privados: solo los revisa el equipo de Maki Maki.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                // Branches are tested in order, so `loading` wins over any status. A status string
                // not listed here matches no branch and shows no status text.
                when {
                    loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(8.dp))
                        Text("Consultando estado...")
                    }
                    verification?.status == "approved" -> Text("✅ Identidad verificada")
                    verification?.status == "pending" -> Text("En revisión. Te avisaremos cuando esté listo.")
                    verification?.status == "rejected" -> Text(
                        "Rechazada: ${verification?.rejectionReason ?: "revisa los documentos"}",
                    )
                    verification?.status == "needs_more_info" -> Text(
                        "Falta información: ${verification?.rejectionReason ?: "vuelve a subir las fotos"}",
                    )
                    verification?.status == "draft" -> Text("Completa los tres documentos para enviar la solicitud.")
                    // Also covers a failed first fetch, because `verification?.status` is null
                    // when `verification` is null. The start button stays disabled until the
                    // consent box is checked.
                    verification?.status == null -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = consent, onCheckedChange = { consent = it })
                            Text("Acepto el tratamiento de mis documentos para verificar mi identidad.")
                        }
                        MakiPrimaryButton(
                            text = "Comenzar verificación",
                            enabled = consent,
                            loading = busy,
                            onClick = {
                                scope.launch {
                                    busy = true
                                    error = null
                                    try {
                                        // The record returned here replaces the current one. If
                                        // its status is "draft", the upload buttons below appear.
                                        verification = repository.verificationStart()
                                    } catch (e: Exception) {
                                        error = e.message ?: "No se pudo iniciar la verificación"
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                        )
                    }
                }
                // Upload buttons are hidden during the first fetch and are offered only for draft,
                // rejected or needs_more_info records. Approved and pending records show just the
                // document count.
                if (!loading) {
                    verification?.let { v ->
                        if (v.status in setOf("draft", "rejected", "needs_more_info")) {
                            Spacer(Modifier.height(10.dp))
                            verificationLabels.forEach { (type, label) ->
                                val done = v.documents.any { it.type == type }
                                // Disabled while `busy`, so no new pick can start while a start or
                                // upload call is running.
                                TextButton(
                                    enabled = !busy,
                                    onClick = {
                                        pickType = type
                                        launcher.launch(
                                            PickVisualMediaRequest(
                                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                                            ),
                                        )
                                    },
                                ) {
                                    Text(if (done) "✅ $label (cambiar)" else "Subir $label")
                                }
                            }
                        }
                        // The count is the size of the documents list over a fixed 3. For example,
                        // two uploaded documents show "Documentos: 2/3".
                        if (v.documents.isNotEmpty()) {
                            Text(
                                "Documentos: ${v.documents.size}/3",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // This spinner covers start and upload calls, while the first fetch uses its own
                // indicator in the status branch.
                if (busy) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator()
                }
                // Each call clears `error` when it begins, so only the latest failure is shown.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
