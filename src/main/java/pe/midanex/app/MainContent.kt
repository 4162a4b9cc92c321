package pe.midanex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.TokenStore
import pe.midanex.app.ui.auth.AuthScreen
import pe.midanex.app.ui.shell.ShellScreen
import pe.midanex.app.ui.theme.ThemePreference

/**
 * Restores the stored session at start. The user fields are filled only when it succeeds, and
 * restoring is cleared in every case, so the loading state always ends.
 */
suspend fun restoreSession(
    repository: AuthRepository,
    setLoggedIn: (Boolean) -> Unit,
    setUserName: (String) -> Unit,
    setAvatarUrl: (String?) -> Unit,
    setPhone: (String?) -> Unit,
    setPhoneVerified: (Boolean) -> Unit,
    setRestoring: (Boolean) -> Unit,
) {
    try {
        val ok = repository.restoreSession()
        if (ok) {
            setUserName(repository.userName)
            setAvatarUrl(repository.getAvatarUrl())
            setPhone(repository.phone)
            setPhoneVerified(repository.phoneVerified)
        }
        setLoggedIn(ok)
    } finally {
        setRestoring(false)
    }
}

/**
 * Runs on each login or logout. Logged out, nothing happens. Logged in, it asks for the
 * notification permission where Android needs it (13 and later) and loads the app config for
 * this version.
 */
suspend fun relaunchPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    repository: AuthRepository,
    loggedIn: Boolean,
    setConfigState: (AuthRepository.AppConfigState) -> Unit,
) {
    if (!loggedIn) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    setConfigState(repository.appConfigState(BuildConfig.VERSION_NAME))
}

/**
 * A spinner while the session is restored, the auth screen when logged out, the shell when logged
 * in. The setters write MainActivity's state, so a login or logout changes what it shows.
 */
@Composable
fun MainContent(
    isDark: Boolean,
    context: Context,
    authRepository: AuthRepository,
    scope: CoroutineScope,
    loggedIn: Boolean,
    mainActivity: MainActivity,
    tokenStore: TokenStore,
    restoring: Boolean,
    stored: MutableState<Boolean?>,
    userName: String,
    avatarUrl: String?,
    configState: AuthRepository.AppConfigState,
    phone: String?,
    phoneVerified: Boolean,
    setLoggedIn: (Boolean) -> Unit,
    setUserName: (String) -> Unit,
    setAvatarUrl: (String?) -> Unit,
    setPhone: (String?) -> Unit,
    setPhoneVerified: (Boolean) -> Unit,
) {
    // The stored choice re-themes at once and is kept for the next start.
    val onDarkThemeChange: (Boolean) -> Unit = {
        stored.value = it
        ThemePreference.write(context, it)
    }
    val onLogout: () -> Unit = {
        scope.launch {
            authRepository.logout()
            setLoggedIn(false)
        }
    }
    when {
        restoring -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        !loggedIn -> AuthScreen(
            tokenStore = tokenStore,
            // The session was just stored, so the user fields are read the same way a restore
            // reads them.
            onAuthenticated = {
                setUserName(authRepository.userName)
                setAvatarUrl(authRepository.getAvatarUrl())
                setPhone(authRepository.phone)
                setPhoneVerified(authRepository.phoneVerified)
                setLoggedIn(true)
            },
            repository = authRepository,
        )
        else -> {
            // The root actions, built once per repository, are what the shell's dialogs call.
            val loadProfile = remember(authRepository) { LoadProfileAction(authRepository) }
            val updateProfile = remember(authRepository) { UpdateProfileAction(authRepository) }
            val uploadAvatar = remember(authRepository) { UploadAvatarAction(authRepository) }
            val removeAvatar = remember(authRepository) { RemoveAvatarAction(authRepository) }
            val changePassword = remember(authRepository) { ChangePasswordAction(authRepository) }
            val loadSessions = remember(authRepository) { LoadSessionsAction(authRepository) }
            val revokeSession = remember(authRepository) { RevokeSessionAction(authRepository) }
            ShellScreen(
                darkTheme = isDark,
                onDarkThemeChange = onDarkThemeChange,
                userName = userName,
                avatarUrl = avatarUrl,
                onAvatarChanged = setAvatarUrl,
                enabledAccessIds = configState.accesses,
                schoolsEnabled = configState.schoolsEnabled,
                updateRequired = configState.updateRequired,
                phone = phone,
                phoneVerified = phoneVerified,
                onRequestCode = { authRepository.startPhoneVerification(it) },
                onVerifyCode = { number, code -> authRepository.verifyPhone(number, code) },
                // verifyPhone stored the verified number; the shell reads it the way a restore does.
                onPhoneVerified = {
                    setPhone(authRepository.phone)
                    setPhoneVerified(authRepository.phoneVerified)
                },
                onLoadProfile = loadProfile::invoke,
                onSaveProfile = updateProfile::invoke,
                onProfileSaved = setUserName,
                onUploadAvatar = uploadAvatar::invoke,
                onRemoveAvatar = removeAvatar::invoke,
                onChangePassword = changePassword::invoke,
                onLoadSessions = loadSessions::invoke,
                onRevokeSession = revokeSession::invoke,
                onLogout = onLogout,
                repository = authRepository,
                openConversationId = mainActivity.openConversationId,
                chatOpenRequest = mainActivity.chatOpenRequest,
                // A consumed chat intent is cleared, so it does not open again.
                onConversationOpened = { mainActivity.openConversationId = null },
            )
        }
    }
}
