/*
 * Edits the signed-in user's profile in three steps, DATOS, PASSWORD and LISTO. It loads the
 * profile once and fills the name and region/province/district fields, which RegionPicker edits.
 * It then asks for the current password and sends all six values to onSaveProfile. A successful
 * save shows a confirmation whose close button reports the saved display name. The step, loading,
 * saving and error states are shared by the title, body and buttons, so each recomposition picks
 * its texts and enabled flags from the current step. The avatar header is separate from this flow:
 * a picked photo is uploaded at once through onUploadAvatar.
 */
package pe.midanex.app.ui.shell

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.GeoRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.UserDto

/**
 * Datos del user + clave + verificación. Usa GeoRepository para la dirección y
 * pide la clave actual para guardar los cambios.
 */
@Composable
fun ProfileDialog(
    userName: String,
    onLoadProfile: suspend () -> UserDto,
    onSaveProfile: suspend (String, String, String, String, String, String) -> UserDto,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    onUploadAvatar: suspend (ByteArray) -> String,
    onRemoveAvatar: suspend () -> Unit,
    onOpenVerification: () -> Unit,
    onLoadGuardian: suspend () -> GuardianMeDto? = { null },
) {
    val scope = rememberCoroutineScope()
    // Remembered so recompositions hand RegionPicker the same repository instance instead of
    // building a new one each time.
    val repository = remember { GeoRepository() }

    // The step moves to PASSWORD only through the confirm button and to LISTO only after
    // onSaveProfile returns. No button goes back from PASSWORD to DATOS.
    var step by remember { mutableStateOf(ProfileStep.DATOS) }
    // Starts true so the form stays hidden and the confirm button disabled until the load effect
    // finishes, whether it succeeds or fails.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    // Shared by the DATOS and PASSWORD bodies. Load failures appear in DATOS and save failures in
    // PASSWORD, and each save attempt clears it first.
    var error by remember { mutableStateOf<String?>(null) }

    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var region by remember { mutableStateOf("") }
    var province by remember { mutableStateOf("") }
    var district by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") } // clave actual, se pide al guardar
    var confirmed by remember { mutableStateOf(false) }
    var verificationLevel by remember { mutableIntStateOf(0) }
    // Seeded from the userName parameter so the header shows a name before the profile arrives.
    // The load and each successful save replace it.
    var savedName by remember { mutableStateOf(userName) }
    // Holds "full" only until the loaded profile supplies its own tier.
    var tier by remember { mutableStateOf("full") }
    var guardianStatus by remember { mutableStateOf<String?>(null) } // null = sin guardian

    val context = LocalContext.current
    // Foto de perfil: se sube al instante al elegirla.
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    var photoError by remember { mutableStateOf<String?>(null) }
    // Resolved here during composition because stringResource is composable and cannot be called
    // from the picker callback or the coroutines below.
    val profilePhotoError = stringResource(R.string.profile_photo_error)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) {
            // Runs in the composition's scope, so the upload is cancelled if the dialog leaves
            // composition.
            scope.launch {
                uploading = true
                photoError = null
                // CancellationException is rethrown before the generic Throwable catch. This lets
                // cancellation stop the coroutine instead of being shown as a photo error.
                try {
                    // The whole image is read into memory. If openInputStream returns null, the !!
                    // throws and the catch below turns that into photoError.
                    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    avatarUrl = onUploadAvatar(bytes)
                } catch (ce: CancellationException) { throw ce }
                catch (t: Throwable) { photoError = t.message ?: profilePhotoError }
                // Reached after a successful upload or a caught error, so the header's uploading
                // indicator is cleared in both cases.
                uploading = false
            }
        }
    }

    val loadError = stringResource(R.string.profile_load_error)
    val saveError = stringResource(R.string.profile_save_error)

    // The Unit key makes this run once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val me = onLoadProfile()
            firstName = me.firstName.orEmpty()
            lastName = me.lastName.orEmpty()
            region = me.region.orEmpty()
            province = me.province.orEmpty()
            district = me.district.orEmpty()
            verificationLevel = me.verificationLevel
            // Name fallback order is displayName, then firstName, then the passed userName. For
            // example, displayName null and firstName "Ana" gives "Ana".
            savedName = me.displayName ?: me.firstName ?: userName
            avatarUrl = me.avatarUrl
            tier = me.tier
            // Si falla la consulta del guardian, se trata como sin guardian.
            guardianStatus = runCatching { onLoadGuardian() }.getOrNull()?.status
        } catch (e: Exception) {
            // Only a failure of onLoadProfile lands here, because guardian errors are absorbed
            // above. The fields then stay blank, so the DATOS confirm button stays disabled until
            // the user fills them.
            error = e.message ?: loadError
        } finally {
            // In finally so the spinner is replaced by the form even when loading failed.
            loading = false
        }
    }

    // Habilita la primera etapa (datos): nombre y dirección llenos.
    val datosLlenos = firstName.isNotBlank() && region.isNotBlank() && province.isNotBlank() && district.isNotBlank()

    // onDismissRequest calls onDismiss at every step, including LISTO. There, only the confirm
    // button reports the name through onSaved.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(when (step) {
            ProfileStep.DATOS -> R.string.profile_title
            ProfileStep.PASSWORD -> R.string.profile_confirm_title
            ProfileStep.LISTO -> R.string.profile_saved_title
        })) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // El header (foto + nombre) es editable: dentro del formulario y
                // como bienvenida del listo. Se oculta durante la clave.
                if (step != ProfileStep.PASSWORD) {
                    // Stays editable in DATOS and LISTO. Avatar changes go straight to
                    // onUploadAvatar or onRemoveAvatar and are never part of the
                    // password-confirmed save.
                    ProfileHeader(
                        displayName = savedName,
                        avatarUrl = avatarUrl,
                        verificationLevel = verificationLevel,
                        tier = tier,
                        uploading = uploading,
                        onPick = {
                            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        onRemove = {
                            scope.launch {
                                // avatarUrl is cleared only after onRemoveAvatar returns. On
                                // failure the current photo stays and the error text is shown
                                // below.
                                try { onRemoveAvatar(); avatarUrl = null }
                                catch (ce: CancellationException) { throw ce }
                                catch (t: Throwable) { photoError = t.message ?: profilePhotoError }
                            }
                        },
                    )
                    // Photo errors share the header's visibility, so they disappear during the
                    // PASSWORD step.
                    photoError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }

                when (step) {
                    ProfileStep.DATOS -> {
                        // Enlace a la pantalla de verificación de identidad.
                        VerificationLink(
                            verificationLevel = verificationLevel,
                            onOpenVerification = onOpenVerification,
                        )
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                        // While loading, only the spinner shows. Earlier elements such as the
                        // verification link and any error stay visible.
                        if (loading) {
                            CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                        } else {
                            val nameLabel = stringResource(R.string.auth_first_name)
                            OutlinedTextField(firstName, { firstName = it }, label = { Text(nameLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(lastName, { lastName = it }, label = { Text(stringResource(R.string.auth_last_name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            Text(stringResource(R.string.profile_address), style = MaterialTheme.typography.labelMedium)
                            // RegionPicker reports region, province and district together, and all
                            // three are assigned in one callback so they change as a set.
                            RegionPicker(repository, region, province, district, onChange = { r, p, d -> region = r; province = p; district = d })
                            // Under this note, the guardian notice appears only for
                            // "invited"/"accepted" (dual text) or "declined" (solo text). A null
                            // or any other status adds nothing.
                            Text(
                                stringResource(R.string.profile_whatsapp_only),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            )
                            // Aviso según el estado del guardian.
                            when (guardianStatus) {
                                "invited", "accepted" -> Text(
                                    stringResource(R.string.profile_guardian_dual),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.tertiary,
                                )
                                "declined" -> Text(
                                    stringResource(R.string.profile_guardian_solo_notice),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                            }
                        }
                    }
                    ProfileStep.PASSWORD -> {
                        Text(stringResource(R.string.profile_confirm_message))
                        // The password is held only in local state and passed to onSaveProfile. It
                        // is masked on screen.
                        OutlinedTextField(
                            password, { password = it },
                            label = { Text(stringResource(R.string.auth_password_login)) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // A failed save keeps the step at PASSWORD with the typed password, so the
                        // user can correct it and press confirm again.
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    }
                    ProfileStep.LISTO -> {
                        // The welcome uses the trimmed first name from the form, not the name
                        // returned by the server.
                        Text(stringResource(R.string.profile_saved_welcome, firstName.trim()))
                        Text(
                            stringResource(R.string.profile_saved_verify_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = when (step) {
                // Requires the first name and all three address parts to be non-blank, plus a
                // finished load. The last name is optional.
                ProfileStep.DATOS -> datosLlenos && !loading
                // Disabled while a save is running, which prevents a second onSaveProfile call
                // from a double tap.
                ProfileStep.PASSWORD -> password.isNotEmpty() && !saving
                ProfileStep.LISTO -> true
            }, onClick = {
                when (step) {
                    // Moving to PASSWORD sends nothing yet. The data goes out only with the
                    // password.
                    ProfileStep.DATOS -> step = ProfileStep.PASSWORD
                    ProfileStep.PASSWORD -> {
                        scope.launch {
                            saving = true
                            error = null
                            try {
                                // The argument order must match the six-String callback: first
                                // name, last name, region, province, district, current password.
                                val me = onSaveProfile(firstName, lastName, region, province, district, password)
                                // If the response lacks both displayName and firstName, the
                                // previous savedName is kept.
                                savedName = me.displayName ?: me.firstName ?: savedName
                                step = ProfileStep.LISTO // quedarse mostrando el estado confirmado
                            } catch (ce: CancellationException) {
                                throw ce
                            } catch (t: Throwable) {
                                // The step is not changed here, so the error shows in the PASSWORD
                                // body.
                                error = t.message ?: saveError
                            }
                            // Runs after success or a caught error and re-enables the confirm
                            // button.
                            saving = false
                        }
                    }
                    // En la etapa de éxito, cerrar avisa el nombre guardado.
                    ProfileStep.LISTO -> onSaved(savedName)
                }
            }) { Text(stringResource(if (step == ProfileStep.LISTO) R.string.sessions_close else R.string.google_account_action)) }
        },
        dismissButton = {
            // Cancelar solo fuera de la etapa de éxito.
            if (step != ProfileStep.LISTO) TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
