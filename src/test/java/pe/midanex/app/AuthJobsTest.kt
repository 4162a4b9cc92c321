/*
 * Drives MainActivity under Robolectric through the sign-in, registration, logout, phone, Google,
 * dark-mode and notification-intent flows. Each test seeds or saves a session, launches the
 * activity, then acts by visible text or content description through the Compose rule (tap, type,
 * see, tick). It checks the outcome on screen and against the server, using TokenStore, serverMe
 * and direct api calls. System properties and GoogleAccountStandIn fields are process-wide, so
 * tests that change them rely on tearDown to put them back before the next test.
 */
package pe.midanex.app

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pe.midanex.app.data.AuthException
import pe.midanex.app.data.TokenStore
import pe.midanex.app.ui.theme.ThemePreference
import pe.midanex.stubs.google.GoogleAccountStandIn

/**
 * The start and account jobs through MainActivity against the stand-in server, driven as a
 * user drives them, plus the branches they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : JobsTest() {
    /**
     * Runs after every test, pass or fail. A leftover accessTtlSeconds of "0" would make every
     * access token issued in later tests expire at once. GoogleAccountStandIn goes back to
     * available with no account, token or error.
     */
    @After
    fun tearDown() {
        System.clearProperty("maki.stub.accessTtlSeconds")
        GoogleAccountStandIn.apply { available = true; account = null; idToken = null; error = null }
    }

    // ---- Start and log out ----

    @Test
    fun startShowsLoadingThenRestoresTheSavedSessionRenewingItsExpiredAccess() {
        // With the TTL at zero, the refresh below returns an access token that has already
        // expired. Clearing the property right after means the refresh made during launch gets a
        // normal lifetime.
        val seeded = seedUser()
        System.setProperty("maki.stub.accessTtlSeconds", "0")
        val expired = runBlocking { api.refresh(seeded.refreshToken) }
        System.clearProperty("maki.stub.accessTtlSeconds")
        // The saved name "nombre viejo" differs from the server's "Ana Quispe", so seeing the
        // server's name later shows the profile was reloaded and not read from storage.
        saveSession(expired, name = "nombre viejo")
        // A server that never answers keeps the app restoring: only the loading state shows (the clock is held: the
        // spinner's endless animation would otherwise keep Compose busy until the request times out).
        ServerSocket(0).use { silent ->
            System.setProperty("maki.api.base.url", "http://127.0.0.1:${silent.localPort}")
            // ServerSocket(0) binds a free local port that accepts connections but never replies,
            // so the restore request hangs. Closing the scenario inside use ends the activity
            // before the port is released.
            val waiting = launch()
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
            rule.onNodeWithText("Bienvenido a Maki").assertDoesNotExist()
            waiting.close()
        }
        // Restores the base URL so the second launch reaches the server and can renew the expired
        // access.
        System.setProperty("maki.api.base.url", server.baseUrl)
        launch()
        see("Ana Quispe") // the name the server holds, not the stale saved one
        val renewed = TokenStore(app).accessToken!!
        // A different access token proves a renewal happened. The serverMe call then proves the
        // server accepts the new token.
        assertNotEquals(expired.accessToken, renewed)
        assertEquals("Ana Quispe", serverMe(renewed)["display_name"]!!.jsonPrimitive.content)
    }

    @Test
    fun logoutClosesTheSessionOnTheServerAndShowsTheAuthScreen() {
        val tokens = seedUser()
        saveSession(tokens)
        launch()
        see("Ana Quispe")
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        tap("Cerrar sesión")
        see("Ingresa a tu cuenta")
        assertNull(TokenStore(app).accessToken)
        // A refused refresh with code UNAUTHORIZED shows the session was closed on the server, not
        // only cleared from TokenStore.
        val refused = runCatching { runBlocking { api.refresh(tokens.refreshToken) } }.exceptionOrNull()
        assertEquals("UNAUTHORIZED", (refused as AuthException).code)
    }

    // ---- Register, validation, password toggles, legal links ----

    @Test
    fun registerCreatesTheAccountOnTheServer() {
        launch()
        fillRegisterForm(password = PASSWORD, confirm = PASSWORD)
        tap("Crear cuenta") // the terms are not accepted yet
        val termsHint = "Debes aceptar los términos y la política de privacidad."
        rule.onNodeWithText(termsHint).assertExists()
        // onNode requires exactly one match, so this holds only while the form has a single
        // toggleable node, the terms checkbox.
        rule.onNode(isToggleable()).scrolledTo().performClick()
        tick()
        rule.onNodeWithText(termsHint).assertDoesNotExist() // accepting them clears the error
        tap("Crear cuenta")
        // Not verified yet, so the phone step follows; skipping it still signs in.
        see("Tu celular")
        rule.onNodeWithText("Cancelar").performClick()
        see("Ana Quispe")
        val user = serverMe(TokenStore(app).accessToken!!)
        // Field names and expected values are paired by position, so both lists must keep the same
        // order.
        assertEquals(
            listOf("Ana", "Quispe", "+51987654321", "1990-05-04", "Cusco", "Urubamba", "Ollantaytambo", EMAIL),
            listOf("first_name", "last_name", "phone_e164", "birth_date", "region", "province", "district", "email")
                .map { user[it]!!.jsonPrimitive.content },
        )
    }

    @Test
    fun registerFormReportsMissingOrBadFieldsAndTogglesPasswordVisibility() {
        launch()
        tap("¿No tienes cuenta? Regístrate")
        tap("Crear cuenta")
        rule.onNodeWithText("Ingresa tus nombres y apellidos.").assertExists()
        fillRegisterForm(password = "corta", confirm = "corta", openRegister = false)
        rule.onNode(isToggleable()).scrolledTo().performClick()
        tap("Crear cuenta")
        rule.onNodeWithText("La contraseña debe tener al menos 10 caracteres.").assertExists()
        type("Contraseña (mínimo 10 caracteres)", "-y-mas-larga")
        tap("Crear cuenta")
        // The mismatch message must show on two nodes.
        rule.onAllNodesWithText("Las contraseñas no coinciden.").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        // Nothing reached the server.
        assertTrue(runCatching { runBlocking { api.login(EMAIL, null, "corta-y-mas-larga", null) } }.isFailure)
        // Each eye shows its own field's text.
        rule.onNode(hasSetTextAction() and hasText("corta-y-mas-larga")).assertDoesNotExist()
        // Both fields start masked. Index 0 is the first field's eye: after the click the first
        // field shows its text, while the confirm field's "corta" stays masked, since hasText
        // matches whole text by default.
        rule.onAllNodesWithContentDescription("Mostrar contraseña")[0].scrolledTo().performClick()
        tick()
        rule.onNode(hasSetTextAction() and hasText("corta-y-mas-larga")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("corta")).assertDoesNotExist()
        // The first eye now reads "Ocultar contraseña", so index 0 of "Mostrar contraseña" is the
        // confirm field's eye. After this click both fields are visible, and two hide icons exist.
        rule.onAllNodesWithContentDescription("Mostrar contraseña")[0].scrolledTo().performClick()
        tick()
        rule.onNode(hasSetTextAction() and hasText("corta")).assertExists()
        assertEquals(2, rule.onAllNodesWithContentDescription("Ocultar contraseña").fetchSemanticsNodes().size)
    }

    @Test
    fun legalLinksOpenTheTermsAndPrivacyPages() {
        launch()
        tap("¿No tienes cuenta? Regístrate")
        // The shadow records activities started from the application. nextStartedActivity returns
        // them one at a time in start order, so each link is checked right after its tap.
        val started = shadowOf(app)
        tap("Leer los términos y condiciones")
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://app.example/terminos", it.dataString)
        }
        tap("Leer la política de privacidad")
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://app.example/privacidad", it.dataString)
        }
    }

    // ---- Log in, phone verification ----

    @Test
    fun loginByPhoneAndByEmail() {
        seedUser()
        launch()
        type("Celular", "987654321")
        type("Contraseña", PASSWORD)
        tap("Iniciar sesión")
        see("Ana Quispe")
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        tap("Cerrar sesión")
        see("Ingresa a tu cuenta")
        tap("Ingresar con correo")
        type("Correo electrónico", EMAIL)
        type("Contraseña", PASSWORD)
        tap("Iniciar sesión")
        see("Ana Quispe")
    }

    @Test
    fun loginWithWrongPasswordOrUnknownPhoneStaysOnTheAuthScreenWithAMessage() {
        seedUser()
        launch()
        type("Celular", "987654321")
        type("Contraseña", "no-es-la-clave")
        tap("Iniciar sesión")
        see("No se pudo ingresar con ese celular. Revisa el número y la contraseña.")
        // Editing the phone clears the error. The unknown number then gets the same message as the
        // wrong password.
        rule.onNodeWithText("Celular").performTextReplacement("912345678")
        tick()
        rule.onNodeWithText("No se pudo ingresar con ese celular. Revisa el número y la contraseña.").assertDoesNotExist()
        tap("Iniciar sesión")
        see("No se pudo ingresar con ese celular. Revisa el número y la contraseña.")
        // No failed attempt stores an access token.
        assertNull(TokenStore(app).accessToken)
    }

    @Test
    fun phoneVerificationAfterLoginVerifiesTheNumberOnTheServer() {
        seedUser(verified = false)
        launch()
        tap("Ingresar con correo")
        type("Correo electrónico", EMAIL)
        type("Contraseña", PASSWORD)
        tap("Iniciar sesión")
        see("Tu celular")
        rule.onNodeWithText("+51987654321").assertExists()
        rule.onNodeWithText("Verificar ahora").performClick()
        see("Enviamos un código por SMS al +51987654321.")
        rule.onNodeWithText("Confirmar código").performClick() // the stand-in's dev code is filled in
        see("Ana Quispe")
        assertTrue(TokenStore(app).phoneVerified)
        assertEquals("true", serverMe(TokenStore(app).accessToken!!)["phone_verified"]!!.jsonPrimitive.content)
    }

    // ---- Google sign-in ----

    @Test
    fun googleSignInAsksForTheMissingProfileThenCreatesTheAccount() {
        // The Google account and ID token are set before launch so the sign-in button receives
        // them.
        GoogleAccountStandIn.account = "luz.mamani@gmail.com"
        GoogleAccountStandIn.idToken = "google:luz.mamani@gmail.com"
        launch()
        tap("Continuar con Google")
        see("Completa tu cuenta") // the server answered 428
        rule.onNodeWithText("luz.mamani@gmail.com").assertExists()
        type("Fecha de nacimiento", "1992-11-30")
        rule.onNode(isToggleable()).scrolledTo().performClick()
        rule.onNodeWithText("Continuar").performClick()
        see("Tu celular") // no phone yet: the phone step asks for one
        rule.onNodeWithText("Cancelar").performClick()
        see("Luz Mamani")
        val user = serverMe(TokenStore(app).accessToken!!)
        assertEquals("luz.mamani@gmail.com", user["email"]!!.jsonPrimitive.content)
        assertEquals("1992-11-30", user["birth_date"]!!.jsonPrimitive.content)
    }

    // ---- Dark mode ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkModeToggleIsKeptAndApplied() {
        saveSession(seedUser())
        val scenario = launch()
        see("Ana Quispe")
        // MakiTheme with dark false uses the default lightColorScheme(), so the sampled background
        // must match its colour exactly.
        assertEquals(lightColorScheme().background.toArgb(), backgroundPixel(scenario))
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        tap("Modo oscuro")
        // The toggle is persisted to ThemePreference at once, before the drawer closes.
        assertEquals(true, ThemePreference.read(app))
        // ShellScreen's BackHandler is enabled only while the drawer is open, so this back press
        // closes the drawer instead of leaving the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } // closes the drawer
        assertEquals(darkColorScheme().background.toArgb(), backgroundPixel(scenario))
        // recreate rebuilds the activity, so dark colours after it show the stored preference
        // being read again at start.
        scenario.recreate()
        see("Ana Quispe")
        assertEquals(darkColorScheme().background.toArgb(), backgroundPixel(scenario))
    }

    // ---- Notifications ----

    @Test
    fun startCreatesTheNotificationChannelAndTakesTheChatIntent() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The channel must not exist before the activity starts, so its creation is attributed to
        // startup.
        assertNull(manager.getNotificationChannel("maki_messages"))
        val chatTap = Intent(app, MainActivity::class.java).putExtra("open_chat", true).putExtra("conversation_id", "c-1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, chatTap).setup()
        assertEquals("Mensajes", manager.getNotificationChannel("maki_messages").name)
        // chatOpenRequest counts chat intents: 1 after the first, 2 after a second one for "c-2".
        // ShellScreen switches to the chats tab only for a request above zero, and the rising
        // count lets a repeated conversation still act as a new request.
        controller.get().let { assertEquals(Triple(true, "c-1", 1), Triple(it.openChats, it.openConversationId, it.chatOpenRequest)) }
        controller.newIntent(Intent(chatTap).putExtra("conversation_id", "c-2"))
        controller.get().let { assertEquals(Triple(true, "c-2", 2), Triple(it.openChats, it.openConversationId, it.chatOpenRequest)) }
        // An intent without the open_chat extra leaves the counter at 2.
        controller.newIntent(Intent(app, MainActivity::class.java))
        assertEquals(2, controller.get().chatOpenRequest)
    }

    // ---- helpers ----

    private fun fillRegisterForm(password: String, confirm: String, openRegister: Boolean = true) {
        if (openRegister) tap("¿No tienes cuenta? Regístrate")
        type("Nombres", "Ana")
        type("Apellidos", "Quispe")
        type("Celular", "987654321")
        type("Fecha de nacimiento", "1990-05-04")
        pick("Selecciona tu departamento", "Cusco")
        pick("Provincia", "Urubamba")
        pick("Distrito", "Ollantaytambo")
        type("Correo electrónico", EMAIL)
        type("Contraseña (mínimo 10 caracteres)", password)
        type("Confirmar contraseña", confirm)
    }

    /** Opens a location menu and picks an option once the server's list is in (by the click action, as a tap can
     * land while the form still scrolls the focused field into view). */
    private fun pick(field: String, option: String) {
        // The OnClick semantics action runs the click directly, without a touch at screen
        // coordinates. see then waits until the option loaded from the server appears.
        rule.onNodeWithText(field).performSemanticsAction(SemanticsActions.OnClick)
        see(option)
        rule.onNodeWithText(option).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** A pixel of the screen's background, drawn the way the device draws it. */
    private fun backgroundPixel(scenario: ActivityScenario<MainActivity>): Int {
        // Ten ticks give the colour change the few frames it needs before sampling.
        repeat(10) { tick() } // the theme's colours change over a few frames
        var pixel = 0
        scenario.onActivity {
            val view = it.window.decorView
            // The decor view is drawn into a bitmap of its own size, and one pixel is read at half
            // the width and a quarter of the height. For a 1080×1920 view that is (540, 480).
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
            pixel = bitmap.getPixel(view.width / 2, view.height / 4)
        }
        return pixel
    }
}
