/*
 * Shows one form that switches between login and registration, with every field kept as remembered
 * Compose state local to AuthScreen. Each recomposition recomputes canSubmit and validationMessage
 * from that state. The primary button hands the state holders to authenticate. The Google button
 * gets an ID token from GoogleSignIn and passes it to submitGoogleAuth together with googleProfile
 * and googlePendingToken, and the complete-account dialog is drawn whenever googleProfile is
 * non-null. When showPhoneVerification is true, NoticesDialog is drawn over the form and calls
 * onAuthenticated whether it is verified or dismissed. Both phone inputs pass every keystroke
 * through soloCelularPeru.
 */
package pe.midanex.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pe.midanex.app.BuildConfig
import pe.midanex.app.R
import pe.midanex.app.data.AuthApi
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GeoRepository
import pe.midanex.app.data.GoogleProfileRequiredDto
import pe.midanex.app.data.GoogleSignIn
import pe.midanex.app.data.TokenStore
import pe.midanex.app.ui.components.LocationSelector
import pe.midanex.app.ui.components.MakiGoogleButton
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.openUrl
import pe.midanex.app.ui.shell.NoticesDialog

/**
 * AuthScreen takes tokenStore, which only authenticate uses, and repository, which the Google flow
 * and the phone-verification dialog use. onAuthenticated is passed down to both sign-in paths and
 * is also called directly when NoticesDialog closes.
 */
@Composable
fun AuthScreen(
    tokenStore: TokenStore,
    onAuthenticated: () -> Unit,
    repository: AuthRepository,
) {
    // remember keeps one AuthApi for the life of this composition, and GeoRepository is built on
    // that same instance so location lookups share it.
    val api = remember { AuthApi() }
    val geoRepository = remember { GeoRepository(api) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These use plain remember rather than rememberSaveable, so every typed value is reset
    // whenever this composition is discarded and rebuilt.
    val isRegister = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val birthDate = remember { mutableStateOf("") }
    val department = remember { mutableStateOf("") }
    val province = remember { mutableStateOf("") }
    val district = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Defaults to true, so login first shows the phone field and the email field only after the
    // toggle is tapped.
    val usePhoneLogin = remember { mutableStateOf(true) }
    val loginPhone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordConfirm = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val passwordConfirmVisible = remember { mutableStateOf(false) }
    val acceptTerms = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // error holds either a copy of validationMessage, set by a rejected tap, or a request or
    // Google failure. Comparing it with validationMessage decides where it is drawn.
    val error = remember { mutableStateOf<String?>(null) }
    val showPhoneVerification = remember { mutableStateOf(false) }
    // Device support is read once and then kept, while googleUnavailable is a separate state that
    // can change at runtime because it is handed to submitGoogleAuth.
    val googleAvailable = remember { GoogleSignIn.isAvailable(context) }
    val googleUnavailable = remember { mutableStateOf(false) }
    val googleLoading = remember { mutableStateOf(false) }
    // googlePendingToken keeps the first Google ID token so the complete-account dialog can resend
    // it with the extra profile data.
    val googlePendingToken = remember { mutableStateOf<String?>(null) }
    val googleProfile = remember { mutableStateOf<GoogleProfileRequiredDto?>(null) }
    val googleDialogError = remember { mutableStateOf<String?>(null) }
    // The Google button needs login mode, no runtime unavailability flag, device support and a
    // non-blank client ID, so a blank GOOGLE_WEB_CLIENT_ID hides it in every mode.
    val showGoogleSignIn = !isRegister.value && !googleUnavailable.value && googleAvailable &&
        BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank()
    // Strings are resolved here because stringResource works only during composition. The
    // coroutine lambdas below use these captured values instead.
    val networkError = stringResource(R.string.auth_network_error)
    val googleError = stringResource(R.string.auth_google_error)
    val googleNoAccount = stringResource(R.string.auth_google_no_account)
    val googleNotConfigured = stringResource(R.string.auth_google_not_configured)
    val phoneNotFound = stringResource(R.string.auth_phone_not_found)
    // Back while registering returns to login instead of leaving the screen. It stays disabled
    // while the Google dialog or phone verification is showing.
    BackHandler(enabled = isRegister.value && googleProfile.value == null && !showPhoneVerification.value) {
        isRegister.value = false
    }
    // In registration mode this is always false, so the identifier checked there is the email.
    val loginUsesPhone = !isRegister.value && usePhoneLogin.value
    // The phone must have exactly 9 digits, and the email check only looks for an "@", so "a@b"
    // passes.
    val loginIdentifierIsValid = if (loginUsesPhone) loginPhone.value.length == 9 else "@" in email.value
    // Registration needs at least 10 characters, while login accepts any non-empty password.
    val passwordIsValid = if (isRegister.value) password.value.length >= 10 else password.value.isNotEmpty()
    // lastName is never required. birthDate is only checked for a trimmed length of exactly 10
    // characters, with no format check.
    val canSubmit = loginIdentifierIsValid && passwordIsValid &&
        (!isRegister.value || (
            acceptTerms.value &&
                name.value.isNotBlank() &&
                phone.value.length == 9 &&
                birthDate.value.trim().length == 10 &&
                department.value.isNotBlank() &&
                province.value.isNotBlank() &&
                district.value.isNotBlank() &&
                passwordConfirm.value == password.value
        ))

    // registerPhoneMessage and loginPhoneMessage come from the same resource, so both modes show
    // identical phone text.
    val registerValidationMessage = stringResource(R.string.auth_missing_name)
    val registerPhoneMessage = stringResource(R.string.auth_missing_phone)
    val registerBirthDateMessage = stringResource(R.string.auth_missing_birth_date)
    val registerLocationMessage = stringResource(R.string.auth_missing_location)
    val registerPasswordMessage = stringResource(R.string.auth_short_password)
    val registerPasswordMismatchMessage = stringResource(R.string.auth_password_mismatch)
    val registerTermsMessage = stringResource(R.string.auth_missing_terms)
    val loginPhoneMessage = stringResource(R.string.auth_missing_phone)
    val loginEmailMessage = stringResource(R.string.auth_missing_email)
    val loginAtMessage = stringResource(R.string.auth_missing_email_at)
    val loginPasswordMessage = stringResource(R.string.auth_missing_password)
    val phoneInEmailMessage = stringResource(R.string.auth_phone_in_email)

    // The first failing rule wins, and the checks match canSubmit one for one, so this is null
    // exactly when canSubmit is true. For example, a registration with a name and phone "98765"
    // reports the phone message even if the password is empty.
    val validationMessage = if (isRegister.value) {
        when {
            name.value.isBlank() -> registerValidationMessage
            phone.value.length != 9 -> registerPhoneMessage
            birthDate.value.trim().length != 10 -> registerBirthDateMessage
            department.value.isBlank() || province.value.isBlank() || district.value.isBlank() -> registerLocationMessage
            "@" !in email.value -> loginAtMessage
            password.value.length < 10 -> registerPasswordMessage
            passwordConfirm.value != password.value -> registerPasswordMismatchMessage
            !acceptTerms.value -> registerTermsMessage
            else -> null
        }
    } else {
        when {
            usePhoneLogin.value && loginPhone.value.length != 9 -> loginPhoneMessage
            !usePhoneLogin.value && email.value.isBlank() -> loginEmailMessage
            // Typing "987654321" in email mode gets the phone hint instead of the generic
            // missing-@ message, so this branch has to come before the next one. An empty string
            // also passes all(isDigit), but the blank check above catches it first.
            !usePhoneLogin.value && "@" !in email.value && email.value.trim().all(Char::isDigit) -> phoneInEmailMessage
            !usePhoneLogin.value && "@" !in email.value -> loginAtMessage
            password.value.isEmpty() -> loginPasswordMessage
            else -> null
        }
    }

    // The sign-in itself is the top-level submitGoogle (SubmitGoogleAuth.kt), run with this
    // screen's state. A blank birthDate is sent as null.
    suspend fun submitGoogle(
        idToken: String,
        birthDate: String = "",
        termsAccepted: Boolean = false,
        department: String? = null,
        province: String? = null,
        district: String? = null,
    ) = submitGoogleAuth(
        idToken, birthDate, termsAccepted, department, province, district, repository, onAuthenticated,
        googleNotConfigured, googleError, loading, googleLoading, error, googleDialogError, googleProfile,
        googlePendingToken, showPhoneVerification, googleUnavailable,
    )

    // The early return while googleLoading is true prevents a second token request. Cancellation
    // is silent, and NoAccount or Failed put a message in error, which is drawn below the form
    // fields.
    val startGoogle = fun() {
        if (googleLoading.value) return
        scope.launch {
            when (val result = GoogleSignIn.idToken(context, BuildConfig.GOOGLE_WEB_CLIENT_ID)) {
                is GoogleSignIn.Result.Token -> submitGoogle(result.idToken)
                GoogleSignIn.Result.Cancelled -> Unit
                GoogleSignIn.Result.NoAccount -> error.value = googleNoAccount
                is GoogleSignIn.Result.Failed -> error.value = googleError
            }
        }
    }

    // Runs for both login and registration, with phone or email. Because the primary button is
    // always enabled, this check is the only gate, and a rejected tap sets error to
    // validationMessage, which turns the hint under the button into an error.
    val submitPhone = fun() {
        if (!canSubmit) {
            error.value = validationMessage
            return
        }
        scope.launch {
            // authenticate receives the state holders themselves, not their values, along with the
            // pre-resolved phoneNotFound and network strings.
            authenticate(
                api = api,
                tokenStore = tokenStore,
                onAuthenticated = onAuthenticated,
                phoneNotFoundError = phoneNotFound,
                networkError = networkError,
                loadingState = loading,
                errorState = error,
                isRegisterState = isRegister,
                emailState = email,
                passwordState = password,
                firstNameState = name,
                lastNameState = lastName,
                phoneDigitsState = phone,
                regionState = department,
                provinceState = province,
                districtState = district,
                birthDateState = birthDate,
                usePhoneLoginState = usePhoneLogin,
                loginPhoneDigitsState = loginPhone,
                showPhoneStepState = showPhoneVerification,
            )
        }
    }

    // windowInsetsPadding(safeDrawing) keeps content clear of the system bars and cutouts, and
    // verticalScroll lets the long registration form scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.auth_title),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(
                if (isRegister.value) R.string.auth_subtitle_register else R.string.auth_subtitle_login,
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(24.dp))

        // Registration-only fields. Each one clears error on edit, so a shown failure disappears
        // as soon as the user types.
        if (isRegister.value) {
            OutlinedTextField(
                value = name.value,
                onValueChange = {
                    name.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_first_name)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = lastName.value,
                onValueChange = {
                    lastName.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_last_name)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(12.dp))
            // soloCelularPeru rewrites the value on every keystroke. The "+51" prefix is only
            // drawn and never becomes part of phone.value.
            OutlinedTextField(
                value = phone.value,
                onValueChange = {
                    phone.value = soloCelularPeru(it)
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_phone)) },
                prefix = { Text("+51") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // Free text. Only the trimmed length of 10 is checked, so the placeholder and hint are
            // the only guide to the format.
            OutlinedTextField(
                value = birthDate.value,
                onValueChange = {
                    birthDate.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_birth_date_label)) },
                placeholder = { Text(stringResource(R.string.auth_birth_date_placeholder)) },
                supportingText = { Text(stringResource(R.string.auth_birth_date_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(12.dp))
            // onChange delivers region, province and district together, and nulls become "" so the
            // blank checks treat an unselected level as missing.
            LocationSelector(
                regionName = department.value,
                provinceName = province.value,
                districtName = district.value,
                geo = geoRepository,
                onChange = { value, nextProvince, nextDistrict ->
                    department.value = value.orEmpty()
                    province.value = nextProvince.orEmpty()
                    district.value = nextDistrict.orEmpty()
                    error.value = null
                },
            )
            Spacer(Modifier.height(12.dp))
        }

        // The login identifier is either phone or email. In registration mode this condition is
        // false, so the email field is shown there.
        if (!isRegister.value && usePhoneLogin.value) {
            OutlinedTextField(
                value = loginPhone.value,
                onValueChange = {
                    loginPhone.value = soloCelularPeru(it)
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_phone)) },
                prefix = { Text("+51") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next,
                ),
            )
        } else {
            OutlinedTextField(
                value = email.value,
                onValueChange = {
                    email.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
            )
        }
        Spacer(Modifier.height(12.dp))
        // One password field serves both modes. Only its label changes with isRegister.
        OutlinedTextField(
            value = password.value,
            onValueChange = {
                password.value = it
                error.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    stringResource(
                        if (isRegister.value) R.string.auth_password else R.string.auth_password_login,
                    ),
                )
            },
            singleLine = true,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(
                    onClick = { passwordVisible.value = !passwordVisible.value },
                    content = { PasswordVisibilityIcon(passwordVisible)() },
                )
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        )
        if (isRegister.value) {
            // The inline mismatch appears only once the confirmation is non-empty, while
            // validationMessage still reports a mismatch for an empty confirmation.
            OutlinedTextField(
                value = passwordConfirm.value,
                onValueChange = {
                    passwordConfirm.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_password_confirm)) },
                singleLine = true,
                visualTransformation = if (passwordConfirmVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(
                        onClick = { passwordConfirmVisible.value = !passwordConfirmVisible.value },
                        content = { ConfirmPasswordVisibilityIcon(passwordConfirmVisible)() },
                    )
                },
                supportingText = {
                    if (passwordConfirm.value.isNotEmpty() && passwordConfirm.value != password.value) {
                        Text(stringResource(R.string.auth_password_mismatch))
                    }
                },
                isError = passwordConfirm.value.isNotEmpty() && passwordConfirm.value != password.value,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
            )
            Spacer(Modifier.height(12.dp))
        }

        // Ticking the checkbox sets acceptTerms, which both canSubmit and validationMessage
        // require during registration.
        if (isRegister.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(
                    checked = acceptTerms.value,
                    onCheckedChange = {
                        acceptTerms.value = it
                        error.value = null
                    },
                )
                Text(
                    text = stringResource(R.string.auth_accept_terms),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // These buttons only open the terms and privacy pages through openUrl. They do not
                // change acceptTerms.
                TextButton(onClick = { openUrl(context, "https://app.example/terminos") }) {
                    Text(stringResource(R.string.auth_read_terms))
                }
                TextButton(onClick = { openUrl(context, "https://app.example/privacidad") }) {
                    Text(stringResource(R.string.auth_read_privacy))
                }
            }
        }

        // Shown here only when error differs from validationMessage, so a rejected tap is not
        // printed twice. Network and Google failures appear in this spot.
        if (error.value != null && error.value != validationMessage) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = error.value!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(20.dp))

        // enabled stays true so that a tap on an invalid form reaches submitPhone and highlights
        // the message. loading mirrors the state that authenticate receives.
        MakiPrimaryButton(
            text = stringResource(
                if (isRegister.value) R.string.auth_register_action else R.string.auth_login_action,
            ),
            onClick = submitPhone,
            enabled = true,
            loading = loading.value,
        )

        // The hint is shown whenever the form is invalid. It turns error-colored and medium weight
        // only after a rejected tap makes error equal to it, and the next edit clears error, so it
        // becomes muted again.
        if (validationMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = validationMessage,
                style = MaterialTheme.typography.bodySmall,
                color = if (error.value == validationMessage) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontWeight = if (error.value == validationMessage) FontWeight.Medium else null,
            )
        }

        // Hidden during registration, so Google sign-in is offered from login only.
        if (showGoogleSignIn) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.auth_google_separator),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            MakiGoogleButton(
                text = stringResource(R.string.auth_google_continue),
                onClick = startGoogle,
                loading = googleLoading.value,
            )
        }

        // Switching between phone and email login clears error but keeps both typed identifiers.
        if (!isRegister.value) {
            TextButton(
                onClick = {
                    usePhoneLogin.value = !usePhoneLogin.value
                    error.value = null
                },
            ) {
                Text(
                    stringResource(
                        if (usePhoneLogin.value) R.string.auth_use_email else R.string.auth_use_phone,
                    ),
                )
            }
        }

        // Switching between login and registration clears error only. Every field value is kept,
        // so returning to a mode restores what was typed.
        TextButton(
            onClick = {
                isRegister.value = !isRegister.value
                error.value = null
            },
        ) {
            Text(
                stringResource(
                    if (isRegister.value) R.string.auth_switch_to_login else R.string.auth_switch_to_register,
                ),
            )
        }
    }

    // The dialog is shown while googleProfile is non-null. onSubmit does nothing without a pending
    // token, and otherwise resends that same token with the collected birth date, terms and
    // location.
    googleProfile.value?.let { profile ->
        GoogleCompleteAccountDialog(
            profile = profile,
            loading = googleLoading.value,
            error = googleDialogError.value,
            onSubmit = { birthDate, acceptTerms, department, province, district ->
                val pending = googlePendingToken.value ?: return@GoogleCompleteAccountDialog
                scope.launch {
                    submitGoogle(
                        idToken = pending,
                        birthDate = birthDate,
                        termsAccepted = acceptTerms,
                        department = department,
                        province = province,
                        district = district,
                    )
                }
            },
            onDismiss = {
                if (!googleLoading.value) {
                    // Dismissal is ignored while googleLoading is true. Otherwise clearing all
                    // three states closes the dialog and drops the stored token, so a new Google
                    // attempt starts from scratch.
                    googleProfile.value = null
                    googlePendingToken.value = null
                    googleDialogError.value = null
                }
            },
        )
    }

    // Both onVerified and onDismiss call onAuthenticated, so skipping verification still completes
    // sign-in. The starting step depends on whether repository.phone is blank.
    if (showPhoneVerification.value) {
        NoticesDialog(
            initialPhone = repository.phone,
            verified = false,
            onRequestCode = { phone -> repository.startPhoneVerification(phone) },
            onVerifyCode = { phone, code -> repository.verifyPhone(phone, code) },
            onVerified = {
                showPhoneVerification.value = false
                onAuthenticated()
            },
            onDismiss = {
                showPhoneVerification.value = false
                onAuthenticated()
            },
            title = "Tu celular",
            initialStep = if (repository.phone.isNullOrBlank()) 3 else 1,
        )
    }
}

/**
 * soloCelularPeru backs both phone fields, so every phone value in this screen holds at most 9
 * digits with no country code.
 */
private fun soloCelularPeru(valor: String): String {
    // For example, "+51 987 654 321" keeps the digits "51987654321", which is 11 digits starting
    // with "51", so the "51" is dropped and "987654321" remains. "5198765432" has 10 digits and
    // becomes "98765432".
    val digits = valor.filter(Char::isDigit)
    // Strips the Peruvian country code only when it precedes a full 9-digit number
    return (if (digits.length > 9 && digits.startsWith("51")) digits.drop(2) else digits).take(9)
}
