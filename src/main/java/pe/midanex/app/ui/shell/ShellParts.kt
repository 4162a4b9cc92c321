package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.ui.components.MakiAdSlotRow
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiTile
import pe.midanex.app.ui.components.MakiTileGrid
import pe.midanex.app.ui.components.openUrl
import pe.midanex.app.ui.theme.MakiSpacing

/** Insignia de menor de edad junto a la entrada de tutor del drawer. */
internal val MenorEdadIcon: ImageVector get() = Icons.Outlined.ChildCare

/** Top bar of the shell: the menu opens the drawer; the pending dot shows while the phone is unverified. */
@Composable
internal fun ShellTopBar(
    userName: String,
    avatarUrl: String?,
    phoneVerified: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    MakiTopBar(
        userName = userName,
        avatarUrl = avatarUrl,
        showPendingDot = !phoneVerified,
        onMenuClick = { scope.launch { drawerState.open() } },
    )
}

/** One tab per HomeTab entry; the selected index is the entry's ordinal. */
@Composable
internal fun ShellTabs(selectedTabState: MutableIntState) {
    HomeTab.entries.forEach { tab ->
        Tab(
            selected = selectedTabState.intValue == tab.ordinal,
            onClick = { selectedTabState.intValue = tab.ordinal },
            text = { Text(stringResource(tab.labelRes)) },
        )
    }
}

/**
 * Principal tab: the access tiles (every default access, marked when enabled), the user's location
 * with a way to change it in the profile, and the home ads.
 */
@Composable
internal fun PrincipalContent(
    enabledAccessIds: Set<String>,
    location: String?,
    ads: List<BizAdSlotDto>,
    onProfileClick: () -> Unit,
    onAccessClick: (HomeAccess) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MakiSpacing.l),
        verticalArrangement = Arrangement.spacedBy(MakiSpacing.m),
    ) {
        val accesses = DefaultAccesses.map { it.copy(enabled = it.id in enabledAccessIds) }
        MakiTileGrid(
            tiles = accesses.map { access ->
                MakiTile(label = stringResource(access.labelRes), onClick = { onAccessClick(access) }, active = access.enabled)
            },
        )
        Text(stringResource(R.string.home_location_label), style = MaterialTheme.typography.labelLarge)
        Text(location ?: stringResource(R.string.home_location_empty), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onProfileClick) {
            Text(stringResource(if (location == null) R.string.home_location_choose else R.string.home_location_change))
        }
        if (ads.isEmpty()) {
            Text(stringResource(R.string.principal_placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            MakiAdSlotRow(ads)
        }
    }
}

/** A centred text standing for a tab that has no content yet. */
@Composable
internal fun Placeholder(text: String) {
    Box(Modifier.fillMaxSize().padding(MakiSpacing.xl), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** An access that has no screen yet; an enabled one says it is on its way, a disabled one that it is coming. */
@Composable
internal fun ComingSoonDialog(access: HomeAccess, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.coming_soon_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
                Text(stringResource(access.labelRes), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(if (access.enabled) R.string.coming_soon_body_generic else R.string.coming_soon_body))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_understood)) } },
    )
}

/** The current terms are not accepted yet: the card stays, with no way to dismiss it, until they are. */
@Composable
internal fun ConsentDialog(submitting: Boolean, onAccept: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("Actualizamos los términos") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
                Text("Para seguir usando Maki, acepta los términos y condiciones y la política de privacidad vigentes.")
                TextButton(onClick = { openUrl(context, "https://app.example/terminos") }) {
                    Text(stringResource(R.string.auth_read_terms))
                }
            }
        },
        confirmButton = {
            MakiPrimaryButton(text = "Aceptar", onClick = onAccept, loading = submitting)
        },
    )
}
