package pe.midanex.app

import android.app.Application
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.res.android.NativeObjRegistry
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

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The shell polls (calls, chats): with the compose clock running on its own, waiting for idle would never end.
     * The clock is held and moves 50 ms at each step of a wait, so delays pass about as in real time.
     */
    @Before
    fun holdClock() {
        rule.mainClock.autoAdvance = false
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity; it is closed after the test, so the held clock's pending frames can't keep the rule busy. */
    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After
    fun stopServer() {
        scenarios.forEach { it.close() }
        // FileProvider keeps the paths of the first app it served, and each test's app has its own cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Robolectric's line breaker keeps every result it made for the life of the JVM: some millions a test.
        (Class.forName("org.robolectric.shadows.ShadowLineBreaker").getDeclaredField("nativeObjectRegistry")
            .apply { isAccessible = true }.get(null) as NativeObjRegistry<*>).clear()
        server.stop()
        System.clearProperty("maki.api.base.url")
    }

    protected fun see(text: String, timeoutMillis: Long = 20_000) {
        val start = System.currentTimeMillis()
        var kicked = false
        rule.waitUntil(timeoutMillis) {
            tick()
            Snapshot.sendApplyNotifications()
            val found = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            if (!found && !kicked && System.currentTimeMillis() - start > 1_000) { kicked = true; recomposeAll() }
            found
        }
    }

    /**
     * The test dispatcher resumes a request's coroutine on the thread that finished it. When its state change lands
     * while a dialog composes for the first time, the recomposer (resumed at once, not posted as on a device) takes
     * the change before it knows the dialog, which then keeps the old value. Recomposing every composition (their
     * remembered state stays) shows the current values.
     */
    private fun recomposeAll() = Recomposer.runningRecomposers.value.forEach { info ->
        val recomposer = info.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(info)
        val known = Recomposer::class.java.getDeclaredMethod("getKnownCompositions").apply { isAccessible = true }
        (known.invoke(recomposer) as List<*>).forEach { (it as ControlledComposition).invalidateAll() }
    }

    /** One step of the held clock. */
    protected fun tick() {
        if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(50)
    }

    protected fun tap(text: String) = shown(text).performClick()

    protected fun type(field: String, text: String) = shown(field).performTextInput(text)

    /** Waits for [condition], the held clock moving a step at each try so that the app's delays pass. */
    protected fun waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) = rule.waitUntil(timeoutMillis) {
        tick()
        condition()
    }

    /** Waits until no node shows [text]. */
    protected fun gone(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Waits for a node described as [description] and taps the first one. */
    protected fun pressIcon(description: String) {
        waitFor { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description)[0].scrolledTo().performClick()
    }

    /** Waits for [field] and types [text] into the first node with it. */
    protected fun fill(field: String, text: String) {
        see(field)
        rule.onAllNodesWithText(field)[0].scrolledTo().performTextInput(text)
    }

    /** Waits for [text] and taps the first node with it. */
    protected fun press(text: String) {
        see(text)
        rule.onAllNodesWithText(text)[0].scrolledTo().performClick()
    }

    /** Waits for [text] and scrolls it into view, as performScrollTo does, the held clock running the scroll. */
    protected fun shown(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).also { see(text); scrollIntoView(it) }

    protected fun SemanticsNodeInteraction.scrolledTo() = also { scrollIntoView(it) }

    /** Waits for [text] and taps the last node with it: the one in the dialog on top. */
    protected fun tapTop(text: String) {
        see(text, 30_000)
        rule.onAllNodesWithText(text).onLast().scrolledTo().performClick()
    }

    /**
     * Waits until [node] is enabled (a request's state may land between frames) and still (a tap on a list that is
     * still scrolling to its end only stops it), and brings it into view.
     */
    private fun scrollIntoView(node: SemanticsNodeInteraction) {
        waitFor(10_000) { SemanticsProperties.Disabled !in node.fetchSemanticsNode().config }
        rule.waitUntil(10_000) { val at = node.fetchSemanticsNode().positionInRoot; tick(); node.fetchSemanticsNode().positionInRoot == at }
        val target = node.fetchSemanticsNode()
        val scroller = generateSequence(target.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return
        val view = scroller.boundsInRoot
        val top = target.positionInRoot.y
        val bottom = top + target.size.height
        val dy = when {
            top < view.top -> top - view.top
            bottom > view.bottom -> minOf(bottom - view.bottom, top - view.top)
            else -> return
        }
        rule.runOnUiThread { scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy) }
        repeat(20) { tick() }
        rule.waitForIdle()
    }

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

    /** [t] accepts the current terms, as the shell's consent card asks (the card would cover the screen). */
    protected fun acceptTerms(t: TokenPairDto) = runBlocking { api.acceptConsent(t.accessToken, api.legalConsent().consentVersion) }

    protected fun saveSession(t: TokenPairDto, name: String = "Ana Quispe", phone: String = PHONE, verified: Boolean = true) =
        TokenStore(app).save(t.accessToken, t.refreshToken, t.user.email, name, phone, verified)

    /** Starts MainActivity with [t]'s session saved, as a user who logged in before. */
    protected fun launchSignedIn(t: TokenPairDto, name: String = "Ana Quispe"): ActivityScenario<MainActivity> {
        saveSession(t, name)
        return launch()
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
