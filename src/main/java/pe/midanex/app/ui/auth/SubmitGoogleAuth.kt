/*
 * Sends a Google ID token plus optional profile fields to AuthRepository.googleSignIn and turns
 * the result into Compose state changes. submitGoogleAuth only normalises the birth date and
 * forwards everything to submitGoogle. A full sign-in clears any pending profile data and then
 * continues or opens the phone step. A NeedsProfile outcome stores the token and the requested
 * profile for a follow-up submission. Errors go to the profile dialog's error when that profile is
 * pending, otherwise to the main error. Both loading flags bracket the call.
 */
package pe.midanex.app.ui.auth

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthException
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GoogleProfileRequiredDto

internal suspend fun submitGoogleAuth(
    idToken: String,
    birthDate: String,
    terms: Boolean,
    region: String?,
    province: String?,
    district: String?,
    repository: AuthRepository,
    onAuthenticated: () -> Unit,
    googleNotConfiguredMessage: String,
    googleErrorMessage: String,
    loadingState: MutableState<Boolean>,
    googleLoadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    googleDialogErrorState: MutableState<String?>,
    googleProfileState: MutableState<GoogleProfileRequiredDto?>,
    googlePendingTokenState: MutableState<String?>,
    showPhoneStepState: MutableState<Boolean>,
    googleUnavailableState: MutableState<Boolean>,
) {
    submitGoogle(
        repository = repository,
        onAuthenticated = onAuthenticated,
        googleNotConfiguredMessage = googleNotConfiguredMessage,
        googleErrorMessage = googleErrorMessage,
        loadingState = loadingState,
        googleLoadingState = googleLoadingState,
        errorState = errorState,
        googleDialogErrorState = googleDialogErrorState,
        googleProfileState = googleProfileState,
        googlePendingTokenState = googlePendingTokenState,
        showPhoneStepState = showPhoneStepState,
        googleUnavailableState = googleUnavailableState,
        idToken = idToken,
        birthDate = birthDate.takeIf { it.isNotBlank() },
        terms = terms,
        region = region,
        province = province,
        district = district,
    )
}

internal suspend fun submitGoogle(
    repository: AuthRepository,
    onAuthenticated: () -> Unit,
    googleNotConfiguredMessage: String,
    googleErrorMessage: String,
    loadingState: MutableState<Boolean>,
    googleLoadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    googleDialogErrorState: MutableState<String?>,
    googleProfileState: MutableState<GoogleProfileRequiredDto?>,
    googlePendingTokenState: MutableState<String?>,
    showPhoneStepState: MutableState<Boolean>,
    googleUnavailableState: MutableState<Boolean>,
    idToken: String,
    birthDate: String?,
    terms: Boolean,
    region: String?,
    province: String?,
    district: String?,
) {
    // Both the general and the Google-specific loading flags are raised, and both error slots are
    // cleared before the request.
    loadingState.value = true
    googleLoadingState.value = true
    errorState.value = null
    googleDialogErrorState.value = null
    try {
        when (val outcome = repository.googleSignIn(
            idToken = idToken,
            acceptTerms = terms,
            birthDate = birthDate,
            region = region,
            province = province,
            district = district,
        )) {
            AuthRepository.GoogleSignInOutcome.Authenticated -> {
                // The pending profile and token are dropped so that no stale profile dialog
                // remains after a completed sign-in.
                googleProfileState.value = null
                googlePendingTokenState.value = null
                // phoneVerified is read from the repository after googleSignIn returns, not from
                // the outcome object.
                if (repository.phoneVerified) {
                    onAuthenticated()
                } else {
                    showPhoneStepState.value = true
                }
            }
            is AuthRepository.GoogleSignInOutcome.NeedsProfile -> {
                // The ID token is held alongside the required profile so it is still available
                // when the missing fields are submitted.
                googlePendingTokenState.value = idToken
                googleProfileState.value = outcome.profile
            }
        }
    } catch (e: AuthException) {
        // GOOGLE_NOT_CONFIGURED swaps the server text for the local message, marks Google
        // unavailable, and clears the pending profile and token. Its message always goes to the
        // main error, even if a dialog was open.
        val message = if (e.code == "GOOGLE_NOT_CONFIGURED") googleNotConfiguredMessage else e.message
        if (e.code == "GOOGLE_NOT_CONFIGURED") {
            googleUnavailableState.value = true
            googleProfileState.value = null
            googlePendingTokenState.value = null
            errorState.value = message
        } else if (googleProfileState.value != null) {
            googleDialogErrorState.value = message
        } else {
            errorState.value = message
        }
    } catch (_: Exception) {
        // Any other failure shows the generic Google message, routed the same way as
        // AuthException.
        if (googleProfileState.value != null) {
            googleDialogErrorState.value = googleErrorMessage
        } else {
            errorState.value = googleErrorMessage
        }
    } finally {
        // Both flags are lowered on every exit path.
        loadingState.value = false
        googleLoadingState.value = false
    }
}
