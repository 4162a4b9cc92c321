package pe.midanex.app

import android.app.Application
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Rule
import pe.midanex.app.data.AuthApi
import pe.midanex.app.data.TokenPairDto
import pe.midanex.app.data.TokenStore
import pe.midanex.stubs.server.startStandInServer

/**
 * What the job tests share: the stand-in server the app is pointed at, the compose rule, accounts seeded on the
 * server, a saved session to start MainActivity signed in, and the helpers that drive the screen as a user does.
 */
abstract class JobsTest {
    protected val server = startStandInServer().also { System.setProperty("maki.api.base.url", it.baseUrl) }
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val api = AuthApi(server.baseUrl)

    // The app's coroutines resume on the main thread, as on a device: a reply would otherwise resume them on the
    // HTTP client's thread, and recompose from there. Waiting for idle runs what is due.
    private val effects = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(effects).apply {
        registerIdlingResource(object : IdlingResource {
            override val isIdleNow get() = effects.scheduler.runCurrent().let { true }
        })
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("maki.api.base.url")
    }

    protected fun see(text: String, timeoutMillis: Long = 10_000) = rule.waitUntil(timeoutMillis) {
        tick()
        Snapshot.sendApplyNotifications()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Screens that poll (the chats tab) run with the compose clock held (`rule.mainClock.autoAdvance = false`): the
     * clock then moves 50 ms at each step of a wait, so their delays pass about as in real time instead of spinning.
     */
    protected fun tick() {
        if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(50)
    }

    protected fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    protected fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextInput(text)

    /** Registers an account on the server (its phone verified unless told otherwise) and returns its tokens. */
    protected fun seedUser(
        email: String = EMAIL,
        phone: String = PHONE,
        firstName: String = "Ana",
        lastName: String = "Quispe",
        verified: Boolean = true,
        birthDate: String = "1990-05-04",
    ): TokenPairDto = runBlocking {
        val tokens = api.register(email, PASSWORD, firstName, lastName, phone, null, "Lima", "Lima", "Miraflores", birthDate)
        if (verified) {
            val code = api.startPhoneVerification(tokens.accessToken, phone).devCode!!
            api.verifyPhone(tokens.accessToken, phone, code)
        }
        tokens
    }

    protected fun saveSession(t: TokenPairDto, name: String = "Ana Quispe", phone: String = PHONE, verified: Boolean = true) =
        TokenStore(app).save(t.accessToken, t.refreshToken, t.user.email, name, phone, verified)

    /** Starts MainActivity with [t]'s session saved, as a user who logged in before. */
    protected fun launchSignedIn(t: TokenPairDto, name: String = "Ana Quispe"): ActivityScenario<MainActivity> {
        saveSession(t, name)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    protected fun serverMe(token: String): JsonObject {
        val connection = URL("${server.baseUrl}/me").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject
    }

    protected companion object {
        const val EMAIL = "ana.quispe@example.pe"
        const val PHONE = "+51987654321"
        const val PASSWORD = "clave-segura-1"
    }
}
