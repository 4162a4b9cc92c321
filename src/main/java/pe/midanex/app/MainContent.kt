package pe.midanex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.TokenStore
import pe.midanex.app.ui.auth.AuthScreen
import pe.midanex.app.ui.theme.ThemePreference
import pe.midanex.app.ui.theme.MakiSpacing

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
        // TODO shell: ShellScreen(...) goes here once ui/shell compiles.
        else -> SignedInPlaceholder(userName, isDark, onDarkThemeChange, onLogout)
    }
}

/**
 * Stands in for ShellScreen until ui/shell compiles: the user name, the dark mode toggle and
 * logout.
 */
@Composable
internal fun SignedInPlaceholder(
    userName: String,
    isDark: Boolean,
    onDarkThemeChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(MakiSpacing.m, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(userName, style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = { onDarkThemeChange(!isDark) }) {
            Text(stringResource(R.string.action_dark_mode))
        }
        Button(onClick = onLogout) {
            Text(stringResource(R.string.action_logout))
        }
    }
}
