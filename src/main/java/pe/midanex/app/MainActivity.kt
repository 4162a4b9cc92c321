/*
 * Hosts the Compose UI. It builds the token, config and auth objects once per composition and
 * restores a session on start. It reruns a permission and config step whenever the login flag
 * changes. Login, profile and theme state live here as Compose state and are handed, with their
 * setters, to MainContent, which also receives the activity itself. Chat deep links arrive as
 * intent extras in onCreate or onNewIntent and are exposed through three observable properties,
 * with chatOpenRequest counting each request.
 */
package pe.midanex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import pe.midanex.app.data.AppConfigStore
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.TokenStore
import pe.midanex.app.push.MakiMessagingService
import pe.midanex.app.ui.theme.MakiTheme
import pe.midanex.app.ui.theme.ThemePreference

class MainActivity : ComponentActivity() {
    /**
     * Written only inside the activity from intent extras; Compose readers recompose when it
     * changes.
     */
    var openChats by mutableStateOf(false)
        private set
    /**
     * Null when the launch intent did not ask to open chats or carried no conversation_id.
     */
    var openConversationId by mutableStateOf<String?>(null)
    /**
     * Starts at 1 when launched from a chat intent, else 0, and rises by one for each later chat
     * intent, so an observer can tell a new request from an old one even when the id repeats.
     */
    var chatOpenRequest by mutableStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Garante que os canais de notificação existam mesmo se o MakiMessagingService
        // nunca tiver sido instanciado.
        MakiMessagingService.ensureChannels(this)

        // The == true comparison turns a null intent into false.
        openChats = intent?.getBooleanExtra("open_chat", false) == true
        // The id is read only when open_chat is set, so a conversation_id on its own is ignored.
        openConversationId = if (openChats) intent?.getStringExtra("conversation_id") else null
        chatOpenRequest = if (openChats) 1 else 0
        enableEdgeToEdge()
        // setSafe registers this factory only if no singleton loader exists yet, so recreating the
        // activity keeps the first one; images then load over OkHttp.
        SingletonImageLoader.setSafe { context ->
            ImageLoader.Builder(context)
                .components {
                    add(OkHttpNetworkFetcherFactory())
                }
                .build()
        }
        setContent {
            val context = LocalContext.current
            // remember keeps one TokenStore and one AppConfigStore per composition, and the
            // repository below is built on those same instances.
            val tokenStore = remember { TokenStore(context) }
            val configStore = remember { AppConfigStore(context) }
            val authRepository = remember {
                AuthRepository(tokenStore = tokenStore, configStore = configStore)
            }
            val scope = rememberCoroutineScope()
            // The permission launcher is passed to relaunchPermission; its result is not handled
            // here.
            val launcher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission()
            ) { }
            // restoring and loggedIn survive activity recreation through rememberSaveable, while
            // the profile fields below use plain remember and reset to their empty defaults.
            var restoring by rememberSaveable { mutableStateOf(true) }
            var loggedIn by rememberSaveable { mutableStateOf(false) }
            var userName by remember { mutableStateOf("") }
            var avatarUrl by remember { mutableStateOf<String?>(null) }
            var phone by remember { mutableStateOf<String?>(null) }
            var phoneVerified by remember { mutableStateOf(false) }
            // Starts from the default AppConfigState and changes only through the setter given to
            // relaunchPermission.
            var configState by remember { mutableStateOf(AuthRepository.AppConfigState()) }

            // Keyed on Unit, so the restore runs once each time this content enters composition
            // and reports its results through the setter lambdas.
            LaunchedEffect(Unit) {
                restoreSession(
                    repository = authRepository,
                    setLoggedIn = { loggedIn = it },
                    setUserName = { userName = it },
                    setAvatarUrl = { avatarUrl = it },
                    setPhone = { phone = it },
                    setPhoneVerified = { phoneVerified = it },
                    setRestoring = { restoring = it }
                )
            }

            // Keyed on loggedIn, so the effect is cancelled and restarted whenever the flag flips,
            // for example from false to true after a login.
            LaunchedEffect(loggedIn) {
                relaunchPermission(
                    context = context,
                    launcher = launcher,
                    repository = authRepository,
                    loggedIn = loggedIn,
                    setConfigState = { configState = it }
                )
            }

            val systemDark = isSystemInDarkTheme()
            // ThemePreference.read runs once; a null result means no stored choice, so isDark
            // falls back to the system setting.
            val stored = remember { mutableStateOf<Boolean?>(ThemePreference.read(context)) }
            val isDark = stored.value ?: systemDark

            MakiTheme(dark = isDark) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // MainContent gets both the state values and their setters, so changes it
                    // makes flow back into state owned by this composition.
                    MainContent(
                        isDark = isDark,
                        context = context,
                        authRepository = authRepository,
                        scope = scope,
                        loggedIn = loggedIn,
                        mainActivity = this@MainActivity,
                        tokenStore = tokenStore,
                        restoring = restoring,
                        stored = stored,
                        userName = userName,
                        avatarUrl = avatarUrl,
                        configState = configState,
                        phone = phone,
                        phoneVerified = phoneVerified,
                        setLoggedIn = { loggedIn = it },
                        setUserName = { userName = it },
                        setAvatarUrl = { avatarUrl = it },
                        setPhone = { phone = it },
                        setPhoneVerified = { phoneVerified = it }
                    )
                }
            }
        }
    }

    // Intent chega aqui quando o app já está em foreground/background esperando
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new extras instead of the launch intent.
        setIntent(intent)
        // Intents without open_chat leave the current chat state untouched.
        if (intent.getBooleanExtra("open_chat", false)) {
            openChats = true
            openConversationId = intent.getStringExtra("conversation_id")
            // The counter is bumped even when the conversation id is unchanged, for example 1 to
            // 2, so each request stays observable.
            chatOpenRequest++
        }
    }
}
