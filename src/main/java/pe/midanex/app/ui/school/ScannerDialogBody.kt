/*
 * Renders the scanning dialog's content for one device: a sound toggle, a camera preview or
 * permission prompt, an image picker, a manual code field, the session's scan list and a control
 * for scans saved without network. ScannerDialogBody holds no state of its own. Every flag, text
 * and list comes from the caller as a MutableState, so reading it here makes the UI follow changes
 * made elsewhere. Camera codes and manual codes both go through enqueueScan with the same channel,
 * timestamp map, tone player and scope. Pending scans are handed to syncPending together with the
 * cache, repository, callbacks and the states it updates.
 */
package pe.midanex.app.ui.school

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import pe.midanex.app.data.AttendanceScanResultDto
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ScanDeviceDto
import pe.midanex.app.data.ScannerSoundStore
import pe.midanex.app.data.local.AttendanceCache
import pe.midanex.app.ui.components.MakiPrimaryButton

internal class ScannerDialogBody(
    private val device: ScanDeviceDto,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val tones: ScannerTonePlayer,
    private val scope: CoroutineScope,
    private val ultimos: HashMap<String, Long>,
    private val colaLecturas: Channel<String>,
    private val cache: AttendanceCache,
    private val repository: AuthRepository,
    private val onPendingChanged: (Int) -> Unit,
    private val onResults: (List<AttendanceScanResultDto>) -> Unit,
    private val onDismiss: () -> Unit,
    private val soundStore: ScannerSoundStore,
    private val soundOn: MutableState<Boolean>,
    private val hasCamera: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val busy: MutableState<Boolean>,
    private val decoding: MutableState<Boolean>,
    private val manual: MutableState<String>,
    private val rows: MutableState<List<ScanRow>>,
    private val pending: MutableState<Int>,
    private val notice: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The column scrolls vertically so the fixed 240dp preview plus the growing scan list stay
        // reachable on short screens.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp)) {
            Text("Escanear · ${device.label}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Apunta al QR de la credencial. El escáner solo ve la etiqueta del alumno.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The toggle updates both the on-screen state and the persisted soundStore
                // setting. It plays the CONFIRM tone only when sound is switched on, never when it
                // is switched off.
                Switch(
                    checked = soundOn.value,
                    onCheckedChange = {
                        soundOn.value = it
                        soundStore.enabled = it
                        if (it) tones.play(ScannerTone.CONFIRM, scope)
                    },
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (soundOn.value) "Sonido encendido" else "Sonido apagado",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The helper text describes the tones that enqueueScan and syncPending play, so it has
            // to be updated if those tones change.
            Text(
                text = if (soundOn.value) {
                    "Cada lectura suena: dos beeps que suben al registrar, dos graves si ya estaba y uno medio si la credencial no sirve."
                } else {
                    "Sin sonido: el resultado se sigue viendo en la lista de esta sesión."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // clipToBounds keeps the camera preview from drawing outside its 240dp box.
            Box(Modifier.fillMaxWidth().height(240.dp).clipToBounds()) {
                if (hasCamera.value) {
                    // The preview can report several codes at once. Each one is enqueued
                    // separately, in the order given, with the same shared state.
                    CameraPreview(
                        onCode = { codes ->
                            codes.forEach { enqueueScan(colaLecturas, error, tones, scope, soundOn, ultimos, it) }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Without camera access, the box shows the permission prompt instead, which is
                    // given the permission launcher.
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surfaceVariant) {
                        PermissionPrompt(permission)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Picking an image is disabled while a registration is busy or while a picked image is
            // still being decoded. This keeps a second pick from starting before the first one
            // finishes.
            TextButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !busy.value && !decoding.value,
            ) {
                ButtonLabel(decoding)
            }
            // Input is normalised on every keystroke: uppercase first, then everything except
            // letters, digits and '-' is dropped, then it is cut to 24 characters. For example,
            // "ab-12 c!" becomes "AB-12C".
            OutlinedTextField(
                value = manual.value,
                onValueChange = { raw ->
                    manual.value = raw.uppercase()
                        .filter { it.isLetterOrDigit() || it == '-' }
                        .take(24)
                },
                label = { Text("Código de la credencial") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            // Only the button text depends on length, and the threshold is 4 characters after
            // trimming. For example, "AB1" shows the prompt and "AB12" shows "Registrar código".
            val readyLabel = when {
                manual.value.trim().length < 4 -> "Escribe el código del QR"
                else -> "Registrar código"
            }
            // The button sends the field's current value unchanged to enqueueScan, and the field
            // is not cleared here. Its enabled and loading states follow busy alone.
            MakiPrimaryButton(
                text = readyLabel,
                onClick = {
                    val code = manual.value
                    enqueueScan(colaLecturas, error, tones, scope, soundOn, ultimos, code)
                },
                enabled = !busy.value,
                loading = busy.value,
            )
            Spacer(Modifier.height(10.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            Text("Escaneos de esta sesión", fontWeight = FontWeight.Bold)
            if (rows.value.isEmpty()) Text("Todavía no escaneaste ninguna credencial.", style = MaterialTheme.typography.bodySmall)
            // Rows still marked pending are drawn in the primary colour, so they stand out from
            // rows that are already settled.
            rows.value.forEach { item ->
                Text(
                    "• ${item.title} · ${item.detail}",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (item.pending) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
            // The offline count and the sync button appear only while pending is above zero. At
            // zero, this whole block is hidden.
            if (pending.value > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "${pending.value} escaneo(s) guardados sin red.",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Sync is disabled while busy, so it cannot overlap a registration or another sync
                // that sets the same flag.
                TextButton(
                    onClick = {
                        syncPending(scope, cache, repository, onPendingChanged, onResults, busy, error, notice, pending, rows, tones, soundOn)
                    },
                    enabled = !busy.value,
                ) {
                    AttendanceSyncLabel()
                }
            }
            // The notice and the error are independent nullable messages, so both can show at the
            // same time.
            notice.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            error.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            // Finishing only calls onDismiss. Anything still in the pending list stays counted in
            // the pending state.
            MakiPrimaryButton(text = "Terminar", onClick = onDismiss)
        }
    }
}
