/*
 * Renders the profile dialog's action button for the current step. DATOS moves on to password
 * entry, PASSWORD trims the fields and saves them with the password in a coroutine, and LISTO
 * closes with the saved name. All state belongs to the caller and changes only through the setter
 * callbacks.
 */
package pe.midanex.app.ui.shell

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.UserDto
import pe.midanex.app.ui.components.MakiPrimaryButton

@Composable
internal fun ProfileStepButton(
    state: ProfileStep,
    datosCompletos: Boolean,
    loading: Boolean,
    password: String,
    saving: Boolean,
    firstName: String,
    lastName: String,
    region: String,
    province: String,
    district: String,
    scope: CoroutineScope,
    onSaveProfile: suspend (String?, String?, String?, String?, String?, String) -> UserDto,
    saveError: String,
    savedName: String,
    onSaved: (String) -> Unit,
    setStep: (ProfileStep) -> Unit,
    setError: (String?) -> Unit,
    setPassword: (String) -> Unit,
    setSaving: (Boolean) -> Unit,
    setSavedName: (String) -> Unit,
) {
    when (state) {
        // Clearing the error and password before entering PASSWORD makes each confirmation start
        // empty. The button stays disabled until datosCompletos is true and nothing is loading.
        ProfileStep.DATOS -> MakiPrimaryButton(
            text = stringResource(R.string.profile_save),
            onClick = {
                setError(null)
                setPassword("")
                setStep(ProfileStep.PASSWORD)
            },
            enabled = datosCompletos && !loading,
        )
        ProfileStep.PASSWORD -> MakiPrimaryButton(
            text = stringResource(R.string.profile_confirm_action),
            onClick = {
                scope.launch {
                    // setSaving(false) sits in finally so the spinner stops on both success and
                    // failure. A failed save keeps the step and the typed password, so the user
                    // can retry.
                    setSaving(true)
                    setError(null)
                    try {
                        // Blank or whitespace-only fields become null, so "  Ana " is sent as
                        // "Ana" and "   " is sent as null.
                        val savedFirstName =
                            firstName.trim().takeIf { it.isNotBlank() }
                        val savedLastName =
                            lastName.trim().takeIf { it.isNotBlank() }
                        val savedRegion =
                            region.trim().takeIf { it.isNotBlank() }
                        val savedProvince =
                            province.trim().takeIf { it.isNotBlank() }
                        val savedDistrict =
                            district.trim().takeIf { it.isNotBlank() }
                        val user = onSaveProfile(
                            savedFirstName,
                            savedLastName,
                            savedRegion,
                            savedProvince,
                            savedDistrict,
                            password,
                        )
                        // The shown name prefers the server's displayName, then its firstName,
                        // then the current savedName. The password is wiped only after a
                        // successful save.
                        setSavedName(user.displayName ?: user.firstName ?: savedName)
                        setPassword("")
                        setStep(ProfileStep.LISTO)
                    } catch (e: Exception) {
                        setError(e.message ?: saveError)
                    } finally {
                        setSaving(false)
                    }
                }
            },
            enabled = password.isNotEmpty(),
            loading = saving,
        )
        // onSaved receives savedName as passed in this recomposition, which after a save holds the
        // name set above.
        ProfileStep.LISTO -> TextButton(onClick = { onSaved(savedName) }) { Text(stringResource(R.string.sessions_close)) }
    }
}
