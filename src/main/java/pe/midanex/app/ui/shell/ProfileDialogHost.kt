/*
 * State lives in remembered MutableStates here. ProfileDialogContent gets the holders themselves,
 * while ProfileStepButton gets plain values plus setter lambdas that write back into them. A
 * LaunchedEffect fills the fields once from onLoadProfile and clears loading. The step value picks
 * the title and decides whether Cancel is offered. The photo picker's result goes to
 * uploadAvatarPicked on the shared scope, which updates avatarUrl, avatarBusy and avatarError.
 */
package pe.midanex.app.ui.shell

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.GeoRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.UserDto

/**
 * Host of the split profile dialog: owns the state ProfileDialogContent (the body of each step)
 * and ProfileStepButton (the step's action) read and write. Data, then the current password, then
 * done; a picked photo is uploaded at once.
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
    // Shared by the picker callback, the content and the step button, so their work is cancelled
    // with the dialog.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Built once per composition and passed to the content for the region, province and district
    // choices.
    val geo = remember { GeoRepository() }
    val step = remember { mutableStateOf(ProfileStep.DATOS) }
    // Starts true and is cleared only in the finally of the initial load.
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val province = remember { mutableStateOf("") }
    val district = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    // Starts from the userName parameter until the load replaces it.
    val savedName = remember { mutableStateOf(userName) }
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    val avatarBusy = remember { mutableStateOf(false) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    // Holds "full" until the loaded profile supplies its tier.
    val tier = remember { mutableStateOf("full") }
    val guardianStatus = remember { mutableStateOf("") }
    val verificationLevel = remember { mutableIntStateOf(0) }
    // Read during composition so the coroutines below can use the texts.
    val photoError = stringResource(R.string.profile_photo_error)
    val loadError = stringResource(R.string.profile_load_error)
    val saveError = stringResource(R.string.profile_save_error)
    // A cancelled pick gives a null uri, which starts no upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch { uploadAvatarPicked(context, uri, onUploadAvatar, photoError, avatarBusy, avatarError, avatarUrl) }
        }
    }

    // Keyed on Unit, so it runs once when the dialog enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        try {
            val me = onLoadProfile()
            firstName.value = me.firstName.orEmpty()
            lastName.value = me.lastName.orEmpty()
            region.value = me.region.orEmpty()
            province.value = me.province.orEmpty()
            district.value = me.district.orEmpty()
            verificationLevel.intValue = me.verificationLevel
            // Falls back from displayName to firstName to the userName parameter; with displayName
            // null and firstName "Ana" the result is "Ana".
            savedName.value = me.displayName ?: me.firstName ?: userName
            avatarUrl.value = me.avatarUrl
            tier.value = me.tier
            // A guardian failure does not fail the load: runCatching turns it into an empty
            // status, and the default loader's null also gives "".
            guardianStatus.value = runCatching { onLoadGuardian() }.getOrNull()?.status.orEmpty()
        } catch (e: Exception) {
            // If onLoadProfile throws, the fields stay empty and only the error is shown.
            error.value = e.message ?: loadError
        } finally {
            // Cleared on both paths, so the step button is not left waiting for a load.
            loading.value = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(when (step.value) {
                // The when has no else branch, so these three branches cover every ProfileStep.
                ProfileStep.DATOS -> R.string.profile_title
                ProfileStep.PASSWORD -> R.string.profile_confirm_title
                ProfileStep.LISTO -> R.string.profile_saved_title
            }))
        },
        text = {
            ProfileDialogContent(
                step, loading, avatarUrl, firstName, savedName, picker, scope, onRemoveAvatar, photoError,
                avatarError, avatarBusy, tier, guardianStatus, verificationLevel, onOpenVerification, error,
                lastName, region, province, district, geo, password, passwordVisible,
            )
        },
        confirmButton = {
            ProfileStepButton(
                state = step.value,
                // The last name is optional; the first name and the three levels of the address are not.
                datosCompletos = listOf(firstName, region, province, district).all { it.value.isNotBlank() },
                loading = loading.value,
                password = password.value,
                saving = saving.value,
                firstName = firstName.value,
                lastName = lastName.value,
                region = region.value,
                province = province.value,
                district = district.value,
                scope = scope,
                onSaveProfile = { f, l, r, p, d, pw -> onSaveProfile(f.orEmpty(), l.orEmpty(), r.orEmpty(), p.orEmpty(), d.orEmpty(), pw) },
                saveError = saveError,
                savedName = savedName.value,
                onSaved = onSaved,
                setStep = { step.value = it },
                setError = { error.value = it },
                setPassword = { password.value = it },
                setSaving = { saving.value = it },
                setSavedName = { savedName.value = it },
            )
        },
        dismissButton = {
            if (step.value != ProfileStep.LISTO) TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
