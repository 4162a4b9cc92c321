/*
 * Draws the main shell screen: a scaffold with a top bar, an optional update banner, a scrollable
 * tab row and the body of the selected tab. The caller owns nearly all state, so this composable
 * only reads the holders and writes to them from click handlers. The selected tab index picks both
 * the highlighted tab and the body branch, and the profile state supplies the location text. The
 * chat branch combines a conversation request from the caller with a local one and clears the
 * local id once the request is consumed.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.data.UserDto
import pe.midanex.app.ui.chat.ChatTab

/**
 * Stateless apart from the holders passed in, so it recomposes whenever any of the read states
 * change.
 */
@Composable
internal fun ShellScreenContent(
    userName: String,
    avatarUrl: String?,
    phoneVerified: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    updateRequired: Boolean,
    enabledAccessIds: Set<String>,
    showProfileState: MutableState<Boolean>,
    schoolsEnabled: Boolean,
    showSchoolsState: MutableState<Boolean>,
    showNegociosState: MutableState<Boolean>,
    repository: AuthRepository,
    openConversationId: String?,
    chatOpenRequest: Int,
    onConversationOpened: () -> Unit,
    selectedTabState: MutableIntState,
    profileState: MutableState<UserDto?>,
    homeAdsState: MutableState<List<BizAdSlotDto>>,
    pendingAccessState: MutableState<HomeAccess?>,
    localConversationIdState: MutableState<String?>,
    localOpenRequestState: MutableIntState,
) {
    Scaffold(
        topBar = {
            ShellTopBar(
                userName = userName,
                avatarUrl = avatarUrl,
                phoneVerified = phoneVerified,
                scope = scope,
                drawerState = drawerState,
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The banner is placed above the tab row, so when it shows, the tabs and tab body move
            // down rather than being covered.
            if (updateRequired) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = "Actualización requerida",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Text(
                            text = "Esta app tiene disponible una actualización para continuar usándola ",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                }
            }

            // Reads the same index as the body below, so the highlighted tab and the content shown
            // always match.
            ScrollableTabRow(
                selectedTabIndex = selectedTabState.intValue,
                edgePadding = 0.dp,
                tabs = { ShellTabs(selectedTabState) },
            )

            // The index must lie in 0 until HomeTab.entries.size, because an index outside that
            // range throws here.
            when (HomeTab.entries[selectedTabState.intValue]) {
                HomeTab.PRINCIPAL -> {
                    val selectedRegion = profileState.value
                    // Skips missing parts, e.g. region "Lima", no province, district "Miraflores"
                    // gives "Lima / Miraflores". With all three null, takeIf gives null rather
                    // than an empty string.
                    val location = listOfNotNull(
                        selectedRegion?.region,
                        selectedRegion?.province,
                        selectedRegion?.district,
                    ).takeIf { it.isNotEmpty() }?.joinToString(" / ")
                    PrincipalContent(
                        enabledAccessIds = enabledAccessIds,
                        location = location,
                        ads = homeAdsState.value,
                        onProfileClick = { showProfileState.value = true },
                        onAccessClick = { access ->
                            when {
                                // The "colegio" case is checked first. When schools are disabled
                                // it falls through to the pending access branch.
                                access.id == "colegio" && schoolsEnabled -> showSchoolsState.value = true
                                // This check uses the access's own enabled flag and not a
                                // screen-level switch. Every other access, and any disabled one,
                                // is stored as pending.
                                access.id == "negocios" && access.enabled -> showNegociosState.value = true
                                else -> pendingAccessState.value = access
                            }
                        },
                    )
                }
                HomeTab.CHATS -> {
                    // While a local id is set, it takes precedence over the caller's id.
                    val effectiveConversationId = localConversationIdState.value ?: openConversationId
                    // A change in either counter changes the sum, e.g. 2 + 1 = 3 becomes 2 + 2 =
                    // 4, so the chat tab sees a new request.
                    val effectiveOpenRequest = chatOpenRequest + localOpenRequestState.intValue
                    // After consumption the local id is cleared, so later requests use the
                    // caller's id again.
                    ChatTab(
                        repository = repository,
                        openConversationId = effectiveConversationId,
                        openConversationRequest = effectiveOpenRequest,
                        onOpenConversationConsumed = {
                            onConversationOpened()
                            localConversationIdState.value = null
                        },
                    )
                }
                // This tab has no content yet and shows only a localized placeholder text.
                HomeTab.ENTRETENIMIENTO -> Placeholder(stringResource(R.string.entertainment_placeholder))
            }
        }
    }

}
