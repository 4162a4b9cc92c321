/*
 * Builds the signed-in app shell: a modal drawer of account actions, a top bar with the current
 * tab title, a bottom tab bar, the selected tab's content, and dialogs layered above it all. Which
 * tab and which dialogs are open is kept in saveable state, while loaded data (profile, home ads,
 * invitation count) lives in plain remembered state that effects fill on entry or when their keys
 * change. Outside navigation arrives through initialTab, chatId and chatOpenRequest. A chat picked
 * in the schools dialog reaches the chats tab through pendingChatId, pendingChatRequest and a
 * local nonce. Repository failures are caught with runCatching, so the screen falls back to empty
 * or default values instead of crashing.
 */
package pe.midanex.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.data.PhoneStartResult
import pe.midanex.app.data.SessionDto
import pe.midanex.app.data.UserDto
import pe.midanex.app.data.local.AttendanceCache
import pe.midanex.app.data.local.AttendanceFlusher
import pe.midanex.app.ui.chat.CallHost
import pe.midanex.app.ui.school.ScanInvitationsDialog

/** Accesos predeterminados de la Home. */
internal val DefaultAccesses = listOf(
    HomeAccess("proyectos", R.string.access_proyectos),
    HomeAccess("juntas", R.string.access_juntas),
    HomeAccess("colegio", R.string.access_colegio),
    HomeAccess("negocios", R.string.access_negocios),
    HomeAccess("comidas", R.string.access_comidas),
    HomeAccess("maki_express", R.string.access_maki_express),
    HomeAccess("chess", R.string.access_chess),
)

/** Punto verde que señala elementos pendientes. */
internal val PendingDotColor = Color(0xFF00C853)

/**
 * The suspend callbacks are run from dialogs or from this screen's coroutine scope, and repository
 * is also called directly for ads, invitations, attendance, consent and several dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShellScreen(
    darkTheme: Boolean,
    onDarkThemeChange: (Boolean) -> Unit,
    userName: String,
    avatarUrl: String?,
    onAvatarChanged: (String?) -> Unit,
    enabledAccessIds: Set<String>,
    schoolsEnabled: Boolean = false,
    isGuardian: Boolean,
    noticesKey: String?,
    isAdmin: Boolean,
    onRequestCode: suspend (method: String) -> PhoneStartResult,
    onVerifyCode: suspend (code: String, deviceName: String) -> Boolean,
    onLoadProfile: suspend () -> UserDto,
    onSaveProfile: suspend (
        firstName: String,
        lastName: String,
        gender: String,
        birthDate: String,
        guardianPhone: String,
        guardianEmail: String,
    ) -> UserDto,
    onProfileSaved: (String) -> Unit,
    onUploadAvatar: suspend (bytes: ByteArray) -> String,
    onRemoveAvatar: suspend () -> Unit,
    onChangePassword: suspend (current: String, new: String) -> Unit,
    onLoadSessions: suspend () -> List<SessionDto>,
    onRevokeSession: suspend (id: String) -> Unit,
    onLogout: () -> Unit,
    repository: AuthRepository,
    initialTab: Int = 0,
    chatId: String? = null,
    chatOpenRequest: Int = 0,
    onDismissed: () -> Unit = {},
) {
    // Coroutines launched here are tied to this composition, so drawer animations and profile or
    // invitation refreshes are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The tab survives configuration changes and process recreation. It starts from initialTab
    // when that index is valid, else from the first tab.
    val selectedTab = rememberSaveable {
        // An out-of-range initialTab, such as -1, falls back to index 0, so later lookups in
        // HomeTab.entries cannot go out of bounds.
        mutableIntStateOf(initialTab.takeIf { it in HomeTab.entries.indices } ?: 0)
    }
    // Last initialTab already applied, so a rebuilt composition does not apply it again.
    val appliedInitialTab = rememberSaveable { mutableIntStateOf(initialTab) }

    // Cambia de pestaña según la petición entrante o abre los chats.
    LaunchedEffect(initialTab) {
        // On the first run appliedInitialTab already equals initialTab, so a tab restored after
        // recreation is not overwritten. Only a later, different value switches the tab. An
        // out-of-range new value is still recorded but leaves the tab unchanged.
        if (initialTab != appliedInitialTab.intValue && initialTab in HomeTab.entries.indices) {
            selectedTab.intValue = initialTab
        }
        appliedInitialTab.intValue = initialTab
    }
    LaunchedEffect(chatOpenRequest) {
        // Zero means no request. Each new positive value switches to chats, but sending the same
        // value again does not, because the effect only restarts when its key changes.
        if (chatOpenRequest > 0) selectedTab.intValue = HomeTab.CHATS.ordinal
    }

    /** Acceso "próximamente" seleccionado; muestra su diálogo. */
    val activeAccess = remember { mutableStateOf<HomeAccess?>(null) }

    // The show flags use rememberSaveable so open dialogs reopen after recreation. activeAccess,
    // isMinor, homeAds and invitationCount use plain remember, so they reset and are reloaded by
    // the effects.
    var showNotices by rememberSaveable { mutableStateOf(false) }
    var showGuardian by rememberSaveable { mutableStateOf(false) }
    // Minoría de edad según el perfil cargado.
    val isMinor = remember { mutableStateOf(false) }
    var showProfile by rememberSaveable { mutableStateOf(false) }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    var showSessions by rememberSaveable { mutableStateOf(false) }
    var showVerification by rememberSaveable { mutableStateOf(false) }
    var showSchools by rememberSaveable { mutableStateOf(false) }
    var showNegocios by rememberSaveable { mutableStateOf(false) }
    // Stays empty unless the negocios access is enabled and the ads call succeeds.
    val homeAds = remember { mutableStateOf(listOf<BizAdSlotDto>()) }
    var showScanInvitations by rememberSaveable { mutableStateOf(false) }
    val invitationCount = remember { mutableIntStateOf(0) }
    // Chat pedido desde el diálogo de colegios y contador de aperturas.
    val pendingChatId = remember { mutableStateOf<String?>(null) }
    // Outside request value current when pendingChatId was set.
    val pendingChatRequest = remember { mutableIntStateOf(0) }
    // Raised on each chat opened from the schools dialog, so ChatsScreen gets a new openRequest
    // even when chatOpenRequest has not changed.
    val chatOpenNonce = remember { mutableIntStateOf(0) }
    // Null until the first load succeeds. The consent card and the negocios district both read it,
    // so neither has data before then.
    val profile = remember { mutableStateOf<UserDto?>(null) }
    // Aceptación del consentimiento en curso.
    val consentSubmitting = remember { mutableStateOf(false) }

    // Runs once each time the screen enters composition. If the load fails, profile stays null and
    // isMinor stays false.
    LaunchedEffect(Unit) {
        runCatching { onLoadProfile() }.onSuccess {
            profile.value = it
            isMinor.value = it.ageBand == "minor"
        }
    }
    // Asistencia: envía los marcados guardados en la caché local.
    val context = LocalContext.current
    // Runs once per entry into composition with a fresh cache wrapper. Any exception from the
    // flush is discarded so it cannot take the screen down.
    LaunchedEffect(Unit) {
        runCatching {
            AttendanceFlusher.flush(
                AttendanceCache(context),
                repository,
            )
        }
    }
    // When schools are disabled the effect returns early and leaves the count at its last value. A
    // failed fetch sets the count to 0, which hides the pending dot.
    LaunchedEffect(schoolsEnabled) {
        if (!schoolsEnabled) return@LaunchedEffect
        invitationCount.intValue = runCatching {
            repository.scanInvitations().size
        }.getOrDefault(0)
    }
    LaunchedEffect(enabledAccessIds) {
        // Ads are fetched only when the negocios access is enabled and again whenever the enabled
        // set changes. A failure yields an empty list.
        if ("negocios" !in enabledAccessIds) return@LaunchedEffect
        homeAds.value = runCatching { repository.bizAds("home") }.getOrDefault(emptyList())
    }

    // Back is intercepted only while the drawer is open. Otherwise the press goes to other
    // handlers.
    BackHandler(enabled = drawerState.isOpen) {
        scope.launch { drawerState.close() }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            val mDrawerItem = @Composable { icon: @Composable () -> Unit, label: @Composable () -> Unit,
                selected: Boolean, onClick: () -> Unit ->
                NavigationDrawerItem(
                    icon = { icon() },
                    label = { label() },
                    selected = selected,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onClick()
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                )
            }
            ModalDrawerSheet {
                // The column scrolls so every item stays reachable on short screens. The item
                // wrapper starts closing the drawer and then runs the action at once, without
                // waiting for the animation.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 20.dp),
                    )

                    // Each drawer item passes selected = false, because the drawer only opens
                    // dialogs or runs actions and never marks a current destination.
                    mDrawerItem(
                        { Icon(Icons.Outlined.Person, contentDescription = null) },
                        { Text(stringResource(R.string.profile_title)) },
                        false,
                    ) { showProfile = true }

                    mDrawerItem(
                        { Icon(Icons.Outlined.Lock, contentDescription = null) },
                        { Text(stringResource(R.string.action_change_password)) },
                        false,
                    ) { showPassword = true }

                    if (schoolsEnabled) {
                        mDrawerItem(
                            { Icon(Icons.Outlined.School, contentDescription = null) },
                            {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(stringResource(R.string.scan_invitations_title))
                                    // The green dot appears only while at least one scan
                                    // invitation is counted.
                                    if (invitationCount.intValue > 0) {
                                        Spacer(Modifier.width(8.dp))
                                        Box(Modifier.size(8.dp).background(PendingDotColor, CircleShape))
                                    }
                                }
                            },
                            false,
                        ) { showScanInvitations = true }
                    }

                    // The guardian panel is hidden for minors. Until the profile loads, isMinor is
                    // false, so the item shows.
                    if (!isMinor.value) {
                        mDrawerItem(
                            { Icon(Icons.Outlined.Notifications, contentDescription = null) },
                            { Text(stringResource(R.string.guardian_panel_title)) },
                            false,
                        ) { showGuardian = true }
                    }

                    mDrawerItem(
                        { Icon(Icons.Outlined.Notifications, contentDescription = null) },
                        { Text(stringResource(R.string.notices_title)) },
                        false,
                    ) { showNotices = true }

                    mDrawerItem(
                        { Icon(Icons.Outlined.Devices, contentDescription = null) },
                        { Text(stringResource(R.string.sessions_title)) },
                        false,
                    ) { showSessions = true }

                    // Sends the inverse of the current darkTheme. The caller must pass the new
                    // value back in, or the next tap sends the same value again.
                    mDrawerItem(
                        { Icon(Icons.Outlined.DarkMode, contentDescription = null) },
                        { Text(stringResource(R.string.action_dark_mode)) },
                        false,
                    ) { onDarkThemeChange(!darkTheme) }

                    // Logout runs after the drawer starts closing, and this screen keeps no state
                    // for it.
                    mDrawerItem(
                        { Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null) },
                        { Text(stringResource(R.string.action_logout), color = MaterialTheme.colorScheme.error) },
                        false,
                    ) { onLogout() }
                }
            }
        },
    ) {
        // The title indexes HomeTab.entries with selectedTab, which is only ever set to a valid
        // index or ordinal. The home tab receives DefaultAccesses filtered to enabledAccessIds in
        // their declared order. "colegio" opens the schools dialog only when schools are enabled,
        // and otherwise shows the coming-soon dialog like any other unhandled access.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = stringResource(HomeTab.entries[selectedTab.intValue].title),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.action_menu))
                        }
                    },
                )
            },
            bottomBar = {
                NavigationBar {
                    // Each tab's position equals its enum ordinal, which is why the code can store
                    // CHATS.ordinal as the selected index.
                    HomeTab.entries.forEachIndexed { index, tab ->
                        NavigationBarItem(
                            selected = selectedTab.intValue == index,
                            onClick = { selectedTab.intValue = index },
                            icon = {
                                Icon(
                                    tab.icon,
                                    contentDescription = stringResource(tab.title),
                                )
                            },
                            label = { Text(stringResource(tab.title)) },
                        )
                    }
                }
            },
        ) { innerPadding ->
            when (HomeTab.entries[selectedTab.intValue]) {
                // The request value is the sum of the outside counter and the local nonce, so it
                // changes whenever either one goes up. Both are expected to only grow; if one went
                // down while the other went up, the sum could repeat a value already handled. A
                // chat picked in the schools dialog wins over the chatId argument until the next
                // outside request arrives.
                HomeTab.CHATS -> pe.midanex.app.ui.chat.ChatsScreen(
                    repository = repository,
                    openRequest = chatOpenRequest + chatOpenNonce.intValue,
                    openChatId = pendingChatId.value
                        ?.takeIf { pendingChatRequest.intValue == chatOpenRequest } ?: chatId,
                    onOpenHandled = onDismissed,
                    modifier = Modifier.padding(innerPadding),
                )
                else -> HomeScreen(
                    userName = userName,
                    avatarUrl = avatarUrl,
                    isAdmin = isAdmin,
                    isGuardian = isGuardian,
                    accesses = DefaultAccesses.filter { it.id in enabledAccessIds },
                    homeAds = homeAds.value,
                    onProfile = { showProfile = true },
                    onChats = { selectedTab.intValue = HomeTab.CHATS.ordinal },
                    onAccess = { access ->
                        when (access.id) {
                            "colegio" -> if (schoolsEnabled) showSchools = true else activeAccess.value = access
                            "negocios" -> showNegocios = true
                            else -> activeAccess.value = access
                        }
                    },
                    modifier = Modifier.padding(innerPadding),
                )
            }
        }
    }

    // Llamada en curso superpuesta sobre el contenido.
    CallHost(repository)

    // Diálogo de un acceso aún no disponible.
    activeAccess.value?.let { access ->
        ComingSoonDialog(access = access, onDismiss = { activeAccess.value = null })
    }

    // The notices dialog closes after a send as well as on dismiss.
    if (showNotices) {
        NoticesDialog(
            noticesKey = noticesKey,
            isAdmin = isAdmin,
            onRequestCode = onRequestCode,
            onVerifyCode = onVerifyCode,
            onSent = { showNotices = false },
            onDismiss = { showNotices = false },
        )
    }

    if (showGuardian) {
        GuardianDialog(repository = repository, onDismiss = { showGuardian = false })
    }

    if (showProfile) {
        // The new avatar URL reaches onAvatarChanged only after the upload returns, and removal
        // reports null only after onRemoveAvatar finishes. If either call throws, the avatar
        // callback is skipped.
        ProfileDialog(
            userName = userName,
            onLoadProfile = onLoadProfile,
            onSaveProfile = onSaveProfile,
            onDismiss = { showProfile = false },
            onProfileSaved = { name ->
                onProfileSaved(name)
                showProfile = false
                scope.launch {
                    // Refreshes profile, which holds district and consent, after a save. On
                    // failure the old profile is kept. isMinor is recomputed from the new profile.
                    runCatching { onLoadProfile() }.onSuccess {
                        profile.value = it
                        isMinor.value = it.ageBand == "minor"
                    }
                }
            },
            onUploadAvatar = { bytes ->
                onUploadAvatar(bytes).also { onAvatarChanged(it) }
            },
            onRemoveAvatar = {
                onRemoveAvatar()
                onAvatarChanged(null)
            },
            onVerification = { showVerification = true },
            loadLinkedGuardian = {
                runCatching { repository.guardianMe() }.getOrNull()
            },
        )
    }

    // It opens from inside the profile dialog without closing it, so it stacks on top because it
    // is composed later.
    if (showVerification) {
        VerificationDialog(repository = repository, onDismiss = { showVerification = false })
    }

    // The district is null while the profile is unloaded or lacks one.
    if (showNegocios) {
        NegociosDialog(
            repository = repository,
            district = profile.value?.district,
            onDismiss = { showNegocios = false },
        )
    }

    // onOpenChat records the current chatOpenRequest next to the picked id. For example, with
    // chatOpenRequest 3 and nonce 0, picking a chat gives openRequest 4 and uses the picked id.
    // When the outside request becomes 4, openRequest is 5, the stored 3 no longer matches, and
    // chatId is used instead.
    if (showSchools) {
        SchoolsDialog(
            repository = repository,
            onDismiss = { showSchools = false },
            onOpenChat = { id ->
                pendingChatId.value = id
                pendingChatRequest.intValue = chatOpenRequest
                chatOpenNonce.intValue = chatOpenNonce.intValue + 1
                showSchools = false
                selectedTab.intValue = HomeTab.CHATS.ordinal
            },
            isAdmin = isAdmin,
            onNotices = {
                showSchools = false
                showNotices = true
            },
        )
    }

    // Any change made in the dialog triggers a recount so the drawer dot stays current.
    if (showScanInvitations) {
        ScanInvitationsDialog(
            repository = repository,
            onDismiss = { showScanInvitations = false },
            onChanged = {
                scope.launch {
                    // A failed recount sets the count to 0, which hides the dot rather than
                    // keeping a stale count.
                    invitationCount.intValue = runCatching {
                        repository.scanInvitations().size
                    }.getOrDefault(0)
                }
            },
        )
    }

    // The dialog runs onChangePassword itself and only reports dismissal here.
    if (showPassword) {
        PasswordDialog(
            onChangePassword = onChangePassword,
            onDismiss = { showPassword = false },
        )
    }

    // Loading and revoking both run inside the dialog, and this screen only tracks whether it is
    // open.
    if (showSessions) {
        SessionsDialog(
            onLoadSessions = onLoadSessions,
            onRevokeSession = onRevokeSession,
            onDismiss = { showSessions = false },
        )
    }

    // Consentimiento pendiente: tarjeta que se muestra hasta aceptarlo.
    profile.value?.let { p ->
        if (p.consentPending) {
            // The card stays up while the loaded profile reports consent pending. If accepting
            // fails, the reload still shows consent pending, so the card remains.
            ConsentDialog(
                submitting = consentSubmitting.value,
                onAccept = {
                    consentSubmitting.value = true
                    scope.launch {
                        // Accepting and reloading are separate runCatching calls, so a failed
                        // accept still triggers a reload. This reload does not recompute isMinor.
                        runCatching { repository.acceptCurrentConsent() }
                        runCatching { onLoadProfile() }.onSuccess { profile.value = it }
                        // Reset after both steps whatever their outcome, so the accept button
                        // never stays locked in the submitting state.
                        consentSubmitting.value = false
                    }
                },
            )
        }
    }
}
