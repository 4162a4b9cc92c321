/*
 * Signs a user in or registers them through AuthApi using the form values held in Compose
 * MutableState objects, then writes the outcome back into those states. A successful response has
 * its tokens and user details saved to TokenStore before routing either to onAuthenticated or to
 * the phone verification step. Failures become a user-facing message in errorState. The loading
 * flag is raised first and lowered in a finally block.
 */
package pe.midanex.app.ui.auth

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import pe.midanex.app.data.AuthApi
import pe.midanex.app.data.AuthException
import pe.midanex.app.data.TokenStore

internal suspend fun authenticate(
    api: AuthApi,
    tokenStore: TokenStore,
    onAuthenticated: () -> Unit,
    phoneNotFoundError: String,
    networkError: String,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    isRegisterState: MutableState<Boolean>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    firstNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    phoneDigitsState: MutableState<String>,
    regionState: MutableState<String>,
    provinceState: MutableState<String>,
    districtState: MutableState<String>,
    birthDateState: MutableState<String>,
    usePhoneLoginState: MutableState<Boolean>,
    loginPhoneDigitsState: MutableState<String>,
    showPhoneStepState: MutableState<Boolean>,
) {
    // Clearing the old error before the request means a message from an earlier attempt does not
    // stay on screen while the new one runs.
    loadingState.value = true
    errorState.value = null
    try {
        try {
            // Phone digits are entered without the +51 country code.
            val resp =
                if (isRegisterState.value) {
                    // Names, province, district and birth date are trimmed and sent as null when
                    // blank. Region is only blank-checked and not trimmed. The phone is built by
                    // prefixing the digits, so "987654321" becomes "+51987654321".
                    api.register(
                        email = emailState.value.trim(),
                        password = passwordState.value,
                        firstName = firstNameState.value.trim().takeIf { it.isNotBlank() },
                        lastName = lastNameState.value.trim().takeIf { it.isNotBlank() },
                        phoneE164 = "+51" + phoneDigitsState.value,
                        deviceId = null,
                        region = regionState.value.takeIf { it.isNotBlank() },
                        province = provinceState.value.trim().takeIf { it.isNotBlank() },
                        district = districtState.value.trim().takeIf { it.isNotBlank() },
                        birthDate = birthDateState.value.trim().takeIf { it.isNotBlank() },
                    )
                } else {
                    // Exactly one identifier is sent, chosen by usePhoneLoginState: the phone as
                    // E.164 or the trimmed email, with the other left null.
                    api.login(
                        email = if (usePhoneLoginState.value) null else emailState.value.trim(),
                        phoneE164 = if (usePhoneLoginState.value) "+51" + loginPhoneDigitsState.value else null,
                        password = passwordState.value,
                        deviceId = null,
                    )
                }
            // Tokens are stored in both branches below, including when the phone is not yet
            // verified. The saved name falls back to firstName when displayName is null.
            tokenStore.save(
                access = resp.accessToken,
                refresh = resp.refreshToken,
                email = resp.user.email,
                name = resp.user.displayName ?: resp.user.firstName,
                phone = resp.user.phoneE164,
                phoneVerified = resp.user.phoneVerified,
            )
            if (resp.user.phoneVerified) {
                onAuthenticated()
            } else {
                showPhoneStepState.value = true
            }
        } catch (e: AuthException) {
            errorState.value =
                when {
                    // A credentials failure during phone login is shown as the phone-not-found
                    // text. Every other AuthException shows its own message.
                    e.code == "INVALID_CREDENTIALS" && usePhoneLoginState.value ->
                        phoneNotFoundError
                    else -> e.message
                }
        } catch (e: CancellationException) {
            // CancellationException is also an Exception, so it must be caught before the generic
            // branch. Rethrowing it lets the coroutine cancel instead of showing networkError.
            throw e
        } catch (e: Exception) {
            // Any other failure is reported with the generic network message.
            errorState.value = networkError
        }
    } finally {
        // This runs on success, on handled errors and on cancellation, so the loading indicator
        // never stays on.
        loadingState.value = false
    }
}
