/*
 * Renders the shell's drawer entries and turns taps into state changes that the caller owns. Each
 * drawer item launches drawerState.close() on the supplied scope. In the same click handler it
 * sets one of the passed-in MutableState flags to true or invokes a callback, so the caller
 * decides what each flag or callback opens. This code only ever sets flags to true, so resetting
 * them is left to whoever reads them. Badges read the passed-in state holders inside their own
 * lambdas, so changes to the invitation count or minor flag update the labels while the drawer is
 * shown.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.R

/**
 * Content of the shell's modal drawer sheet. Each entry closes the drawer and
 * then opens its dialog or runs its action.
 */
@Composable
internal fun ColumnScope.ShellDrawerContent(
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
    isMinor: MutableState<Boolean>,
) {
    // The header shows the app name above the first divider and is not clickable.
    Text(
        text = stringResource(R.string.app_name),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleLarge,
    )
    HorizontalDivider()
    // The verified icon appears in the badge slot only when phoneVerified is true; otherwise the
    // badge lambda emits nothing. Because launch returns at once, showNotices is set while the
    // close animation is still running, not after it finishes.
    NavigationDrawerItem(
        label = {
            BadgedBox(
                badge = {
                    if (phoneVerified) {
                        Icon(
                            imageVector = Icons.Filled.Verified,
                            contentDescription = stringResource(R.string.verified),
                        )
                    }
                }
            ) { Text(stringResource(R.string.action_notices)) }
        },
        selected = false,
        onClick = { scope.launch { drawerState.close() }; showNotices.value = true },
    )
    // When schoolsEnabled is false the invitations entry is not composed at all, so this drawer
    // cannot set showInvitations.
    if (schoolsEnabled) {
        NavigationDrawerItem(
            label = {
                BadgedBox(
                    badge = {
                        if (invitationCount.intValue > 0) {
                            // Only a positive count gets a badge, so 0 shows the bare label and 3
                            // shows a badge reading "3".
                            Badge { Text(invitationCount.intValue.toString()) }
                        }
                    }
                ) { Text(stringResource(R.string.drawer_invitations)) }
            },
            selected = false,
            onClick = { scope.launch { drawerState.close() }; showInvitations.value = true },
        )
    }
    NavigationDrawerItem(
        label = {
            BadgedBox(
                badge = {
                    if (isMinor.value) {
                        // The badge shows MenorEdadIcon at 12 dp with no content description, and
                        // only while isMinor.value is true.
                        Badge { Icon(pe.midanex.app.ui.shell.MenorEdadIcon, contentDescription = null, modifier = Modifier.size(12.dp)) }
                    }
                }
            ) { Text(stringResource(R.string.drawer_guardian)) }
        },
        selected = false,
        onClick = { scope.launch { drawerState.close() }; showGuardian.value = true },
    )
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.action_profile)) },
        selected = false,
        onClick = { scope.launch { drawerState.close() }; showProfile.value = true },
    )
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.action_change_password)) },
        selected = false,
        onClick = { scope.launch { drawerState.close() }; showPassword.value = true },
    )
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.action_sessions)) },
        selected = false,
        onClick = { scope.launch { drawerState.close() }; showSessions.value = true },
    )
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.drawer_help)) },
        selected = false,
        onClick = { scope.launch { drawerState.close() } },
    )
    // Tapping anywhere in the row flips the current value, so with darkTheme false a tap calls
    // onDarkThemeChange(true). Unlike the other entries, this row does not close the drawer.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onDarkThemeChange(!darkTheme) }
            .padding(horizontal = 28.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.action_dark_mode),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
        )
        // The switch shows darkTheme as passed in and forwards the new value, so it moves only
        // once the caller recomposes with the changed flag.
        Switch(checked = darkTheme, onCheckedChange = { onDarkThemeChange(it) })
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    // onLogout runs right after the close is launched, without waiting for the drawer to finish
    // closing.
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.action_logout)) },
        selected = false,
        onClick = { scope.launch { drawerState.close() }; onLogout() },
    )
}
