/*
 * Places the shell's side-drawer content inside a Material 3 modal drawer sheet and forwards every
 * argument, unchanged, to ShellDrawerContent.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * ModalDrawerSheet con el contenido del drawer lateral.
 */
@Composable
internal fun ShellDrawerSheet(
    scope: CoroutineScope,
    drawerState: DrawerState,
    showNotices: MutableState<Boolean>,
    schoolsEnabled: Boolean,
    showInvitations: MutableState<Boolean>,
    showGuardian: MutableState<Boolean>,
    showProfile: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    showSessions: MutableState<Boolean>,
    onDarkThemeChange: (Boolean) -> Unit,
    darkTheme: Boolean,
    onLogout: () -> Unit,
    phoneVerified: Boolean,
    invitationCount: MutableIntState,
    isMinor: MutableState<Boolean>
) {
    // ModalDrawerSheet supplies the drawer panel's surface and shape; this function never reads
    // drawerState itself, so opening and closing are left to whoever owns that state.
    ModalDrawerSheet {
        // Arguments pass one-to-one by name; holders such as showProfile, isMinor or
        // invitationCount go through as the same objects, so any write inside the content changes
        // the caller's state and recomposes every place that reads it. The column scrolls so the
        // last entries, such as logout, stay reachable on short screens.
        Column(Modifier.verticalScroll(rememberScrollState())) { ShellDrawerContent(
            scope = scope,
            drawerState = drawerState,
            showNotices = showNotices,
            schoolsEnabled = schoolsEnabled,
            showInvitations = showInvitations,
            showGuardian = showGuardian,
            showProfile = showProfile,
            showPassword = showPassword,
            showSessions = showSessions,
            onDarkThemeChange = onDarkThemeChange,
            darkTheme = darkTheme,
            onLogout = onLogout,
            phoneVerified = phoneVerified,
            invitationCount = invitationCount,
            isMinor = isMinor
        ) }
    }
}
