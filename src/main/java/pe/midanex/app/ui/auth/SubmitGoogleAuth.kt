package pe.midanex.app.ui.auth

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GoogleProfileRequiredDto

/**
 * Forwards to submitGoogle unchanged except birthDate, which becomes null when blank; region,
 * province and district pass through even if blank.
 */
private suspend fun submitGoogleAuth(
    idToken: String,
    birthDate: String,
    terms: Boolean,
    region: String,
    province: String,
    district: String,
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
    // All state objects are handed over as is, so submitGoogle updates loading, errors and the
    // phone step directly.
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
