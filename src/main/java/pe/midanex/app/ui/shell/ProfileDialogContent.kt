/*
 * Renders the body of a profile dialog whose content depends on `step`: an editable personal-data
 * form, a password confirmation, or a saved message. Every piece of state is a `MutableState`
 * owned by the caller, so this composable only writes edits back and lets the caller read the
 * values and move between steps. Photo picking is handed to the caller's launcher. Photo removal
 * runs in the caller's coroutine scope through `removeAvatar`, which sets `avatarBusy` so both
 * photo buttons are disabled while the call runs. One shared error line appears below whichever
 * step is showing.
 */
package pe.midanex.app.ui.shell

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.GeoRepository
import pe.midanex.app.ui.components.LocationSelector
import pe.midanex.app.ui.components.MakiAvatar

// Removes the current avatar; on failure the given photo error is shown.
private suspend fun removeAvatar(
    onRemoveAvatar: (suspend () -> Unit)?,
    photoError: String?,
    avatarBusy: MutableState<Boolean>,
    avatarError: MutableState<String?>,
    avatarUrl: MutableState<String?>,
) {
    // Setting busy first disables both photo buttons before the suspend call, so a second removal
    // cannot start mid-flight. Clearing the error hides any message left from an earlier attempt.
    avatarBusy.value = true
    avatarError.value = null
    try {
        // When `onRemoveAvatar` is null, the safe call skips it and the avatar is still cleared
        // locally on the next line.
        onRemoveAvatar?.invoke()
        // Runs only if the call did not throw, so on failure the old URL stays and the avatar
        // keeps showing.
        avatarUrl.value = null
    } catch (e: Exception) {
        // A null `photoError` leaves the error line hidden even though the removal failed.
        avatarError.value = photoError
    } finally {
        // `finally` turns busy off after success, failure or cancellation alike, so the buttons
        // are re-enabled on every path.
        avatarBusy.value = false
    }
}

/**
 * Reading `.value` of these holders during composition subscribes this content to them, so a
 * change made by the caller or by a callback here recomposes it.
 */
@Composable
internal fun ProfileDialogContent(
    step: MutableState<ProfileStep>,
    loading: MutableState<Boolean>,
    avatarUrl: MutableState<String?>,
    firstName: MutableState<String>,
    savedName: MutableState<String>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: CoroutineScope,
    onRemoveAvatar: (suspend () -> Unit)?,
    photoError: String?,
    avatarError: MutableState<String?>,
    avatarBusy: MutableState<Boolean>,
    tier: MutableState<String>,
    guardianStatus: MutableState<String>,
    verificationLevel: MutableIntState,
    onOpenVerification: () -> Unit,
    error: MutableState<String?>,
    lastName: MutableState<String>,
    region: MutableState<String>,
    province: MutableState<String>,
    district: MutableState<String>,
    geo: GeoRepository,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
) {
    // The DATOS form can be taller than the dialog, so the whole body scrolls.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        when (step.value) {
            ProfileStep.DATOS -> {
                // While loading, DATOS shows only a spinner; the shared error line below is still
                // displayed.
                if (loading.value) { CircularProgressIndicator() } else {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A blank first name, even all spaces, falls back to `savedName`, so
                        // clearing the field does not blank the avatar's name.
                        MakiAvatar(avatarUrl.value, firstName.value.ifBlank { savedName.value }, size = 72.dp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            // The picked image is handled by the caller's launcher. The old error
                            // is cleared before launching so it does not sit beside a new attempt.
                            TextButton(
                                onClick = {
                                    avatarError.value = null
                                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                },
                                enabled = !avatarBusy.value,
                            ) { Text(stringResource(R.string.profile_photo_change)) }
                            // The remove button exists only while there is an avatar URL; a
                            // successful removal nulls it, which makes the button disappear.
                            if (avatarUrl.value != null) {
                                TextButton(
                                    onClick = { scope.launch { removeAvatar(onRemoveAvatar, photoError, avatarBusy, avatarError, avatarUrl) } },
                                    enabled = !avatarBusy.value,
                                ) { Text("Quitar foto") }
                            }
                        }
                    }
                    // The indicator follows `avatarBusy` alone, so it shows during a removal
                    // started here and during any upload the caller flags the same way.
                    if (avatarBusy.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.profile_photo_uploading), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    avatarError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.profile_subtitle), style = MaterialTheme.typography.bodySmall)
                    // Only "explore" and "social" get their own labels; any other value, including
                    // an empty string, is shown as a full account.
                    val tierLabel = when (tier.value) {
                        "explore" -> "Cuenta de exploración (solo lectura)"
                        "social" -> "Cuenta social (con tutor vinculado)"
                        else -> "Cuenta completa"
                    }
                    Text("Nivel: $tierLabel", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The hint to link an adult's account appears only for the read-only tier.
                    if (tier.value == "explore") {
                        Text("Vincula la cuenta de un adulto en Chats para chatear, llamar y publicar estados.", style = MaterialTheme.typography.bodySmall)
                    }
                    if (guardianStatus.value == "active") {
                        Text("✅ Tutor vinculado", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = onOpenVerification) { Text("Verificación de identidad") }
                    // Any level above zero counts as verified: 1 and 3 both show the badge, while
                    // 0 or a negative level shows nothing.
                    if (verificationLevel.intValue > 0) {
                        Text("✅ Identidad verificada", color = MaterialTheme.colorScheme.primary)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Each edit to these fields also clears `error`, so a validation message
                    // disappears as soon as the user types.
                    OutlinedTextField(
                        value = firstName.value,
                        onValueChange = { firstName.value = it; error.value = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.auth_first_name)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = lastName.value,
                        onValueChange = { lastName.value = it; error.value = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.auth_last_name)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Nulls from the selector become empty strings. For example, a new region
                    // arriving with null province and district stores "" for both, which clears
                    // the old choices.
                    LocationSelector(
                        regionName = region.value,
                        provinceName = province.value,
                        districtName = district.value,
                        geo = geo,
                        onChange = { r, p, d -> region.value = r ?: ""; province.value = p ?: ""; district.value = d ?: ""; error.value = null },
                    )
                }
            }
            // Shows only a password field; the caller reads `password` when it acts on this step.
            ProfileStep.PASSWORD -> {
                Text(stringResource(R.string.profile_confirm_body), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // The trailing button flips `passwordVisible`, which switches between masked and
                // plain text. The keyboard offers Done, since this is the last input.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it; error.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Contraseña") },
                    singleLine = true,
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                            // The label names the action the button will take: "Ocultar" while the
                            // password is visible, "Ver" while it is masked.
                            Text(if (passwordVisible.value) "Ocultar" else "Ver")
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                )
            }
            // The final step has no inputs, only the saved message.
            ProfileStep.LISTO -> {
                Text(stringResource(R.string.profile_saved_body))
            }
        }
        // This sits outside the `when`, so the error shows under any step, including the loading
        // spinner.
        error.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
