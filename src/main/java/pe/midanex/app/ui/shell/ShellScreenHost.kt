package pe.midanex.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
 * Root screen after sign-in, assembled from the split pieces: the drawer sheet (ShellDrawerSheet with
 * ShellDrawerContent) and the body (ShellScreenContent: top bar, tabs, tab contents). It owns the
 * state those pieces read, the effects run at open (profile, attendance flush, scan invitations,
 * home ads) and the dialogs each drawer entry or tile opens.
 */
@Composable
fun ShellScreen(
    darkTheme: Boolean,
    onDarkThemeChange: (Boolean) -> Unit,
    userName: String,
    avatarUrl: String?,
    onAvatarChanged: (String?) -> Unit,
    enabledAccessIds: Set<String>,
    schoolsEnabled: Boolean,
    updateRequired: Boolean,
    phone: String?,
    phoneVerified: Boolean,
    onRequestCode: suspend (String) -> PhoneStartResult,
    onVerifyCode: suspend (String, String) -> Boolean,
    onPhoneVerified: () -> Unit,
    onLoadProfile: suspend () -> UserDto,
    onSaveProfile: suspend (String, String, String, String, String, String) -> UserDto,
    onProfileSaved: (String) -> Unit,
    onUploadAvatar: suspend (ByteArray) -> String,
    onRemoveAvatar: suspend () -> Unit,
    onChangePassword: suspend (String, String) -> Unit,
    onLoadSessions: suspend () -> List<SessionDto>,
    onRevokeSession: suspend (String) -> Unit,
    onLogout: () -> Unit,
    repository: AuthRepository,
    openConversationId: String?,
    chatOpenRequest: Int,
    onConversationOpened: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val selectedTab = rememberSaveable { mutableIntStateOf(HomeTab.PRINCIPAL.ordinal) }
    // Dialog flags are saveable, so an open dialog reopens after rotation.
    val showNotices = rememberSaveable { mutableStateOf(false) }
    val showInvitations = rememberSaveable { mutableStateOf(false) }
    val showGuardian = rememberSaveable { mutableStateOf(false) }
    val showProfile = rememberSaveable { mutableStateOf(false) }
    val showPassword = rememberSaveable { mutableStateOf(false) }
    val showSessions = rememberSaveable { mutableStateOf(false) }
    val showVerification = rememberSaveable { mutableStateOf(false) }
    val showSchools = rememberSaveable { mutableStateOf(false) }
    val showNegocios = rememberSaveable { mutableStateOf(false) }
    val isMinor = remember { mutableStateOf(false) }
    val invitationCount = remember { mutableIntStateOf(0) }
    val profile = remember { mutableStateOf<UserDto?>(null) }
    val homeAds = remember { mutableStateOf(listOf<BizAdSlotDto>()) }
    val pendingAccess = remember { mutableStateOf<HomeAccess?>(null) }
    // A chat picked in the schools dialog, and a counter so picking the same one again is a new request.
    val localConversationId = remember { mutableStateOf<String?>(null) }
    val localOpenRequest = remember { mutableIntStateOf(0) }
    val consentSubmitting = remember { mutableStateOf(false) }

    // A chat intent (a request above zero) switches to the chats tab.
    LaunchedEffect(chatOpenRequest) {
        if (chatOpenRequest > 0) selectedTab.intValue = HomeTab.CHATS.ordinal
    }
    LaunchedEffect(Unit) {
        loadProfile(onLoadProfile, profile)
        isMinor.value = profile.value?.ageBand == "minor"
    }
    // Attendance scans kept offline are sent once the shell opens; a failed flush is ignored.
    LaunchedEffect(Unit) {
        runCatching { AttendanceFlusher.flush(AttendanceCache(context), repository) }
    }
    LaunchedEffect(schoolsEnabled) {
        if (schoolsEnabled) countInvitations(repository, invitationCount)
    }
    LaunchedEffect(enabledAccessIds) {
        // Ads are fetched only while the "negocios" access is enabled.
        if ("negocios" in enabledAccessIds) {
            homeAds.value = runCatching { repository.bizAds("home") }.getOrDefault(emptyList())
        }
    }
    BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ShellDrawerSheet(
                scope, drawerState, showNotices, schoolsEnabled, showInvitations, showGuardian, showProfile,
                showPassword, showSessions, onDarkThemeChange, darkTheme, onLogout, phoneVerified, invitationCount, isMinor,
            )
        },
    ) {
        ShellScreenContent(
            userName = userName,
            avatarUrl = avatarUrl,
            phoneVerified = phoneVerified,
            scope = scope,
            drawerState = drawerState,
            updateRequired = updateRequired,
            enabledAccessIds = enabledAccessIds,
            showProfileState = showProfile,
            schoolsEnabled = schoolsEnabled,
            showSchoolsState = showSchools,
            showNegociosState = showNegocios,
            repository = repository,
            openConversationId = openConversationId,
            chatOpenRequest = chatOpenRequest,
            onConversationOpened = onConversationOpened,
            selectedTabState = selectedTab,
            profileState = profile,
            homeAdsState = homeAds,
            pendingAccessState = pendingAccess,
            localConversationIdState = localConversationId,
            localOpenRequestState = localOpenRequest,
        )
    }

    // Llamada en curso superpuesta sobre el contenido.
    CallHost(repository)

    pendingAccess.value?.let { ComingSoonDialog(access = it, onDismiss = { pendingAccess.value = null }) }

    if (showNotices.value) {
        NoticesDialog(
            initialPhone = phone,
            verified = phoneVerified,
            onRequestCode = onRequestCode,
            onVerifyCode = onVerifyCode,
            onDismiss = { showNotices.value = false },
            onVerified = onPhoneVerified,
        )
    }
    if (showInvitations.value) {
        ScanInvitationsDialog(
            repository = repository,
            // A declined invitation leaves the list too, so the badge is recounted on close as well.
            onDismiss = {
                showInvitations.value = false
                scope.launch { countInvitations(repository, invitationCount) }
            },
            onAccepted = { scope.launch { countInvitations(repository, invitationCount) } },
        )
    }
    if (showGuardian.value) {
        GuardianDialog(repository = repository, onDismiss = { showGuardian.value = false })
    }
    if (showProfile.value) {
        ProfileDialog(
            userName = userName,
            onLoadProfile = onLoadProfile,
            onSaveProfile = onSaveProfile,
            onDismiss = { showProfile.value = false },
            onSaved = { name ->
                onProfileSaved(name)
                showProfile.value = false
                // The location line and the district for businesses come from the reloaded profile.
                scope.launch { loadProfile(onLoadProfile, profile) }
            },
            onUploadAvatar = { bytes -> onUploadAvatar(bytes).also(onAvatarChanged) },
            onRemoveAvatar = {
                onRemoveAvatar()
                onAvatarChanged(null)
            },
            onOpenVerification = { showVerification.value = true },
            onLoadGuardian = { repository.guardianMe() },
        )
    }
    if (showVerification.value) {
        VerificationDialog(repository = repository, onDismiss = { showVerification.value = false })
    }
    if (showPassword.value) {
        PasswordDialog(onChangePassword = onChangePassword, onDismiss = { showPassword.value = false })
    }
    if (showSessions.value) {
        SessionsDialog(onLoad = onLoadSessions, onRevoke = onRevokeSession, onDismiss = { showSessions.value = false })
    }
    if (showNegocios.value) {
        NegociosDialog(repository = repository, district = profile.value?.district, onDismiss = { showNegocios.value = false })
    }
    if (showSchools.value) {
        SchoolsDialog(
            repository = repository,
            onDismiss = { showSchools.value = false },
            // A group or course chat opens in the chats tab.
            onSelected = { conversationId ->
                localConversationId.value = conversationId
                localOpenRequest.intValue += 1
                showSchools.value = false
                selectedTab.intValue = HomeTab.CHATS.ordinal
            },
            phoneVerified = phoneVerified,
            // Registering a school needs a verified phone: the schools dialog hands over to phone verification.
            onOpenPhoneVerification = {
                showSchools.value = false
                showNotices.value = true
            },
        )
    }

    // The consent card stays until the reloaded profile no longer reports it pending.
    if (profile.value?.consentPending == true) {
        ConsentDialog(
            submitting = consentSubmitting.value,
            onAccept = {
                consentSubmitting.value = true
                scope.launch {
                    runCatching {
                        repository.acceptCurrentConsent()
                        loadProfile(onLoadProfile, profile)
                    }
                    consentSubmitting.value = false
                }
            },
        )
    }
}

/** Pending scan invitations for the drawer badge; a failed fetch counts none. */
private suspend fun countInvitations(repository: AuthRepository, count: MutableIntState) {
    count.intValue = runCatching { repository.scanInvitations().size }.getOrDefault(0)
}
