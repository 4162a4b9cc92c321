/*
 * Drives the app shell, profile, account, scanner-invitation and guardian flows through
 * `MainActivity` under Robolectric. Each test seeds accounts and data through `api`, or through
 * the raw `http` helper for routes it does not wrap. It then signs in and taps through the
 * screens, and checks the result both on screen and through server calls. Some tests change server
 * behaviour with `maki.stub.*` system properties, which `clearServerSettings` removes after every
 * test. The helpers at the end set up the fixtures: an approved school, a scanner invitation and a
 * guardian link, plus opening the drawer and answering the photo picker.
 */
package pe.midanex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pe.midanex.app.data.AuthException
import pe.midanex.app.data.TokenPairDto
import pe.midanex.app.data.TokenStore
import pe.midanex.app.data.local.AttendanceCache
import pe.midanex.app.data.local.PendingScanEntity
import pe.midanex.stubs.server.isoNow

/**
 * The shell, profile and guardian jobs through MainActivity against the stand-in server,
 * driven as a user drives them, plus the branches they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest : JobsTest() {
    /**
     * Runs after each test so a property set by one test does not carry into the next.
     */
    @After
    fun clearServerSettings() {
        listOf("maki.stub.minAppVersion", "maki.stub.consentVersion").forEach { System.clearProperty(it) }
    }

    // ---- Shell, home, drawer ----

    @Test
    fun shellShowsTopBarTabsDrawerAndTheEntertainmentPlaceholder() {
        // `launchSignedIn` saves the session and starts the activity in one step.
        launchSignedIn(seedUser())
        see("Ana Quispe")
        listOf("Principal", "Chats", "Entretenimiento").forEach { rule.onNodeWithText(it).assertExists() }
        tap("Entretenimiento")
        see("Entretenimiento estará disponible muy pronto.")
        // The drawer's entries only exist once the menu is opened.
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        listOf("Avisos", "Invitaciones", "Tutor", "Perfil", "Cambiar contraseña", "Sesiones activas", "Ayuda", "Modo oscuro", "Cerrar sesión")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun homeShowsTheAccessesAndLocationAndTellsWhatIsComingSoon() {
        launchSignedIn(seedUser())
        see("Lima / Lima / Miraflores")
        // Also checks that the home ad is shown.
        see("Negocios de tu distrito: pide y recoge cerca de casa.") // the home ad
        tap("Proyectos")
        see("Próximamente")
        rule.onNodeWithText("Estamos trabajando en esta función. Vuelve pronto.").assertExists()
        // Closes the "Próximamente" dialog so the location link under it can be tapped.
        tap("Entendido")
        tap("Cambiar ubicación")
        see("Datos de usuario")
    }

    @Test
    fun aChatIntentOpensTheChatsTab() {
        // Only the session is saved here; the activity is launched separately with a custom
        // intent.
        saveSession(seedUser())
        // These extras mark the start as coming from a chat notification.
        val chatTap = Intent(app, MainActivity::class.java).putExtra("open_chat", true).putExtra("conversation_id", "c-1")
        ActivityScenario.launch<MainActivity>(chatTap)
        see("Ana Quispe")
        // The tab found as selectable with the text "Chats" is the one selected, instead of
        // "Principal".
        rule.onNode(hasText("Chats") and isSelectable()).assertIsSelected()
    }

    @Test
    fun anOldVersionShowsTheUpdateBanner() {
        // The minimum version is set above the app's own, so the shell shows the update-required
        // banner.
        System.setProperty("maki.stub.minAppVersion", "99.0.0")
        launchSignedIn(seedUser())
        see("Actualización requerida")
    }

    @Test
    fun newTermsShowTheConsentCardUntilAccepted() {
        val tokens = seedUser()
        // The consent version is set before launch, so the server reports consent as pending for
        // this user.
        System.setProperty("maki.stub.consentVersion", "2026-01")
        launchSignedIn(tokens)
        see("Actualizamos los términos")
        tap("Aceptar")
        gone("Actualizamos los términos")
        // Accepting clears the pending flag on the server.
        assertEquals("false", serverMe(tokens.accessToken)["consent_pending"]!!.jsonPrimitive.content)
    }

    @Test
    fun offlineAttendanceScansAreSentWhenTheShellOpens() {
        val ana = seedUser()
        val school = activeSchool(ana, "Colegio Sol", "20123456789")
        // Created through raw HTTP on a school the back office has approved, so scans there are
        // counted.
        val classroom = http("POST", "/v1/schools/$school/classrooms", ana, """{"level":"primaria","grade":3,"section":"A"}""").str("id")
        // The back office enrolls a student and returns the QR code that a scan refers to.
        val qr = http("POST", "/backoffice/classrooms/$classroom/students", body = """{"name":"Luis Quispe"}""").str("qr_code")
        val rosa = seedScanner()
        val device = inviteScanner(ana, school)
        // Accepting the invitation makes `device` an active scan device for the scanner account.
        http("POST", "/v1/scan-invitations/$device/accept", rosa)
        val cache = AttendanceCache(app)
        // Queues one scan in the local cache before launch, as if it were taken while offline.
        runBlocking { cache.enqueue(PendingScanEntity("scan-1", device, qr, scannedAt = isoNow(), createdAt = isoNow())) }
        launchSignedIn(rosa, name = "Rosa Flores")
        // The queue empties only once the shell has sent the scan.
        waitFor(10_000) { runBlocking { cache.count() } == 0 }
        // The classroom's attendance now counts that one student as present.
        assertEquals("1", http("GET", "/v1/classrooms/$classroom/attendance", ana).str("present"))
    }

    @Test
    fun scannerInvitationsShowTheirCountAndAreAcceptedOrDeclined() {
        val ana = seedUser()
        val sol = activeSchool(ana, "Colegio Sol", "20123456789")
        val luna = activeSchool(ana, "Colegio Luna", "20987654321")
        val rosa = seedScanner()
        // Two invitations, one per school, so the drawer badge should read "2".
        inviteScanner(ana, sol)
        inviteScanner(ana, luna)
        acceptTerms(rosa) // its card has an "Aceptar" too
        launchSignedIn(rosa, name = "Rosa Flores")
        // The drawer entry's texts are its label plus the badge, and they must match
        // `["Invitaciones", "2"]`.
        waitFor(10_000) { invitationsEntry() == listOf("Invitaciones", "2") }
        drawer("Invitaciones")
        see("Colegio Sol")
        // Declines the first listed invitation, which the next message shows is Colegio Sol's.
        rule.onAllNodesWithText("Rechazar")[0].performClick()
        see("Rechazaste la invitación de Colegio Sol.")
        // After the decline only one "Aceptar" is left, and it belongs to Colegio Luna.
        tap("Aceptar")
        see("Listo: ahora puedes escanear en Colegio Luna.")
        rule.onNodeWithContentDescription("Cerrar").performClick()
        // With no pending invitations the badge disappears, leaving only the label.
        waitFor(10_000) { invitationsEntry() == listOf("Invitaciones") }
        assertEquals("active", http("GET", "/v1/schools/$luna/scan-devices", ana).jsonArray.single().str("status"))
        // The declined invitation no longer appears among Colegio Sol's devices.
        assertEquals(0, http("GET", "/v1/schools/$sol/scan-devices", ana).jsonArray.size)
    }

    // ---- Profile, password, sessions, verification, phone ----

    @Test
    fun profileDataIsSavedAfterThePasswordConfirmsIt() {
        val tokens = seedUser()
        launchSignedIn(tokens)
        drawer("Perfil")
        see("Nivel: Cuenta completa")
        rule.onNodeWithText("Nombres").performTextReplacement("Anita")
        tap("Guardar")
        see("Confirma tu identidad")
        // A wrong password first, to check that saving is refused.
        enter("Contraseña", "no-es-la-clave")
        tap("Confirmar")
        see("La contraseña actual no es correcta.")
        // Replaces the wrong text instead of appending to it.
        rule.onNodeWithText("Contraseña").performTextReplacement(PASSWORD)
        tap("Confirmar")
        see("Tus datos se guardaron correctamente.")
        tap("Cerrar")
        see("Anita Quispe")
        // The name change reached the server only after the right password.
        assertEquals("Anita", serverMe(tokens.accessToken)["first_name"]!!.jsonPrimitive.content)
    }

    @Test
    fun avatarIsChangedAndRemoved() {
        val tokens = seedUser()
        val scenario = launchSignedIn(tokens)
        drawer("Perfil")
        see("Cambiar foto")
        tap("Cambiar foto")
        // Answers the picker with a generated image.
        pickImage(scenario)
        see("Quitar foto")
        // The server now has an avatar URL.
        assertNotEquals(JsonNull, serverMe(tokens.accessToken)["avatar_url"])
        tap("Quitar foto")
        gone("Quitar foto")
        // Removing the photo sets `avatar_url` to JSON null.
        assertEquals(JsonNull, serverMe(tokens.accessToken)["avatar_url"])
    }

    @Test
    fun passwordIsChangedOnlyWithTheRightCurrentOne() {
        seedUser()
        // Signs in through a fresh `api.login` with the known password.
        launchSignedIn(runBlocking { api.login(EMAIL, null, PASSWORD, null) })
        drawer("Cambiar contraseña")
        enter("Contraseña actual", "no-es-la-clave")
        enter("Nueva contraseña", "otra-clave-segura")
        enter("Repite la nueva contraseña", "otra-clave-segura")
        tap("Cambiar")
        see("La contraseña actual no es correcta.")
        rule.onNodeWithText("Contraseña actual").performTextReplacement(PASSWORD)
        tap("Cambiar")
        see("Contraseña actualizada")
        // The new password now logs in; a refusal would throw here.
        runBlocking { api.login(EMAIL, null, "otra-clave-segura", null) }
        val refused = runCatching { runBlocking { api.login(EMAIL, null, PASSWORD, null) } }.exceptionOrNull()
        // The old password is refused with the code `INVALID_CREDENTIALS`.
        assertEquals("INVALID_CREDENTIALS", (refused as AuthException).code)
    }

    @Test
    fun sessionsAreListedAndAnotherOneIsRevoked() {
        val tokens = seedUser()
        // Opens a second session with a named device, so it shows in the list with that name.
        val tablet = runBlocking { api.login(EMAIL, null, PASSWORD, "tablet-de-ana") }
        launchSignedIn(tokens)
        drawer("Sesiones activas")
        see("tablet-de-ana")
        // The session in use was seen last, so it is listed first and the tablet's second.
        rule.onAllNodesWithText("Cerrar esta sesión")[1].scrolledTo().performClick()
        gone("tablet-de-ana")
        // Only the session in use is left.
        assertEquals(1, runBlocking { api.listSessions(tokens.accessToken) }.size)
        // The revoked session's refresh token is refused with `UNAUTHORIZED`.
        val refused = runCatching { runBlocking { api.refresh(tablet.refreshToken) } }.exceptionOrNull()
        assertEquals("UNAUTHORIZED", (refused as AuthException).code)
    }

    @Test
    fun revokingTheCurrentSessionEndsIt() {
        launchSignedIn(seedUser())
        drawer("Sesiones activas")
        // A session opened with no device name is listed as "Dispositivo desconocido".
        see("Dispositivo desconocido")
        tap("Cerrar esta sesión")
        gone("Dispositivo desconocido")
        // The next call is refused and the saved session dropped, so the next start asks to log in.
        tap("Actualizar")
        see("Sesión expirada o inválida. Inicia sesión de nuevo.")
        // The stored access token is gone, so the next launch opens the login screen.
        assertNull(TokenStore(app).accessToken)
        launch()
        see("Ingresa a tu cuenta")
    }

    @Test
    fun identityDocumentsAreUploadedForReview() {
        val tokens = seedUser()
        val scenario = launchSignedIn(tokens)
        drawer("Perfil")
        see("Verificación de identidad")
        tap("Verificación de identidad")
        see("Comenzar verificación")
        // The consent checkbox is found as the toggleable node next to the "Acepto el tratamiento"
        // text.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Acepto el tratamiento", substring = true))).performClick()
        tap("Comenzar verificación")
        for (document in listOf("DNI frontal", "DNI reverso", "Selfie")) {
            see("Subir $document")
            tap("Subir $document")
            pickImage(scenario)
            // After the selfie the screen moves on to the pending state, so no check mark is
            // awaited for it.
            if (document != "Selfie") see("✅ $document (cambiar)")
        }
        see("En revisión. Te avisaremos cuando esté listo.")
        // The three uploads leave the verification pending on the server.
        assertEquals("pending", runBlocking { api.verificationMe(tokens.accessToken) }!!.status)
    }

    @Test
    fun phoneIsVerifiedFromTheDrawer() {
        // The user is seeded with an unverified phone, and the session is saved with the same
        // flag.
        val tokens = seedUser(verified = false)
        saveSession(tokens, verified = false)
        launch()
        drawer("Avisos")
        see("Tu número de celular aún no está verificado:")
        tap("Verificar ahora")
        see("Enviamos un código por SMS al +51987654321.")
        // The code field is already filled, so confirming is enough.
        tap("Confirmar código") // the stand-in's dev code is filled in
        see("Todo está en orden. No tienes avisos pendientes.")
        rule.onNodeWithContentDescription("Verificado").assertExists()
        // The server now marks the phone as verified.
        assertEquals("true", serverMe(tokens.accessToken)["phone_verified"]!!.jsonPrimitive.content)
    }

    // ---- Guardians ----

    @Test
    fun adultAcceptsAMinorByCodeSetsThePolicyAndClosesTheLinkWithNotices() {
        val adult = seedUser()
        val minor = seedMinor()
        // The invitation goes to another number, so the adult can only link through the share
        // code.
        val code = runBlocking { api.guardianInvite(minor.accessToken, "+51900000000") }.shareCode!!
        launchSignedIn(adult)
        drawer("Tutor")
        see("Mis hijos/representados")
        // The all-zero code is refused before the real code is tried.
        enter("Código (6 dígitos)", "000000")
        tap("Aceptar vínculo")
        see("El código no es válido o ya venció.")
        rule.onNodeWithText("Código (6 dígitos)").performTextReplacement(code)
        tap("Aceptar vínculo")
        see("Vínculo creado")
        see("Menores a tu cargo")
        // The card's four switches share one column: safe mode, new contacts, statuses, calls.
        rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Permitir llamadas")))[3].scrolledTo().performClick()
        see("Preferencias guardadas")
        // Turning on the fourth switch stores `allowCalls = true` in the minor's policy.
        assertEquals(true, runBlocking { api.guardianMe(minor.accessToken) }.policy!!.allowCalls)
        tap("Desvincular")
        see("Vínculo cerrado con Luz Mamani")
        // Each step of the link leaves a notice naming the minor.
        listOf("Aceptaste el vínculo", "Cambiaste sus permisos", "Cerraste el vínculo")
            .forEach { see("$it · Luz Mamani") }
        // After unlinking, the minor has no guardian.
        assertNull(runBlocking { api.guardianMe(minor.accessToken) }.guardian)
    }

    @Test
    fun adultRecognisesAPendingRequest() {
        val adult = seedUser()
        val minor = seedMinor()
        // Inviting by `PHONE` targets the seeded adult, so the request shows up as pending on
        // their screen.
        runBlocking { api.guardianInvite(minor.accessToken, PHONE) }
        launchSignedIn(adult)
        drawer("Tutor")
        see("Solicitudes pendientes")
        tap("Reconocer")
        see("Vinculado con Luz Mamani")
        // Recognising the request makes the link active.
        assertEquals("active", runBlocking { api.guardianMe(minor.accessToken) }.status)
    }

    @Test
    fun minorInvitesAnAdultThenConfirmsThemAndSeesTheSocialTier() {
        val adult = seedUser()
        val minor = seedMinor()
        launchSignedIn(minor, name = "Luz Mamani")
        drawer("Tutor")
        see("Mis padres/apoderados")
        enter("Celular o correo de tu tutor", EMAIL)
        tap("Enviar invitación")
        see("Código para tu tutor:", substring = true)
        val shown = rule.onNodeWithText("Código para tu tutor:", substring = true).fetchSemanticsNode()
        // The code is the last six characters of the shown text.
        val code = shown.config[SemanticsProperties.Text].first().text.takeLast(6)
        // The adult accepts through the API while the minor's app stays open.
        runBlocking { api.guardianAccept(adult.accessToken, code) }
        tap("Continuar")
        drawer("Tutor")
        see("¿Es tu tutor?")
        tap("Sí, es mi tutor")
        see("Tutor confirmado por ti")
        tap("Continuar")
        drawer("Perfil")
        see("Nivel: Cuenta social (con tutor vinculado)")
        rule.onNodeWithText("✅ Tutor vinculado").assertExists()
        // The minor's confirmation is stored on the server.
        assertEquals(true, runBlocking { api.guardianMe(minor.accessToken) }.confirmed)
    }

    @Test
    fun minorRejectsAClaimedGuardianAndUnlinksAConfirmedOne() {
        val adult = seedUser()
        val minor = seedMinor()
        // The adult accepts, but the minor has not confirmed, so the minor is asked about a
        // claimed tutor.
        link(minor, adult)
        launchSignedIn(minor, name = "Luz Mamani")
        drawer("Tutor")
        tap("No lo conozco / no soy yo")
        see("Desvinculaste a quien decía ser tu tutor")
        // A second link that the minor confirms, so the unlink-by-myself option appears.
        link(minor, adult, confirm = true)
        tap("Continuar")
        drawer("Tutor")
        tap("Quiero desvincularme por mi cuenta")
        see("Te desvinculaste de Ana Quispe")
        assertNull(runBlocking { api.guardianMe(minor.accessToken) }.guardian)
        val actions = runBlocking { api.guardianNotices(adult.accessToken) }.notices.map { it.action }
        // The adult's most recent notice is the minor's own unlink.
        assertEquals("guardian_revoked_by_minor", actions.first())
        // The earlier rejection of the claimed tutor is also among the notices.
        assertTrue("guardian_rejected_by_minor" in actions)
    }

    // ---- helpers ----

    private fun http(method: String, path: String, token: TokenPairDto? = null, body: String? = null): JsonElement {
        // Sends any method to the test server. An Authorization header is added only when a token
        // is given.
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer ${it.accessToken}") }
        // A body, when present, is written as JSON.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // For statuses of 400 and above the body is read from `errorStream`, because `inputStream`
        // would throw.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText()
        // An empty reply becomes an empty JSON object, so `str` fails on the missing key instead
        // of on parsing.
        return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
    }

    /**
     * Reads a string field of a JSON object and throws when the key is missing.
     */
    private fun JsonElement.str(key: String) = jsonObject.getValue(key).jsonPrimitive.content

    /** A school of [owner] that the back office approved; its id. */
    private fun activeSchool(owner: TokenPairDto, name: String, ruc: String): String {
        // Create, submit, then back-office approval: this order takes the school from draft to
        // active.
        val id = http("POST", "/v1/schools", owner, """{"name":"$name","ruc":"$ruc"}""").str("id")
        http("POST", "/v1/schools/$id/submit", owner)
        http("POST", "/backoffice/schools/$id/review", body = """{"approve":true}""")
        return id
    }

    /**
     * A second account with its own contact details; `inviteScanner` targets this account's phone
     * number.
     */
    private fun seedScanner() = seedUser(email = "rosa.flores@example.pe", phone = "+51922333444", firstName = "Rosa", lastName = "Flores")

    /** The owner invites Rosa's phone to scan for the school; the invitation's (the device's) id. */
    private fun inviteScanner(owner: TokenPairDto, school: String) =
        http("POST", "/v1/schools/$school/scan-devices", owner, """{"phone":"922333444","label":"Portería"}""").str("id")

    /** The texts of the drawer's invitations entry: its label, and the count badge when there is one. */
    private fun invitationsEntry() = rule.onAllNodesWithText("Invitaciones").fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].map { it.text } }.firstOrNull()

    /**
     * A separate account with its own contact details and birth date, used as the minor in the
     * guardian tests.
     */
    private fun seedMinor(): TokenPairDto =
        seedUser(email = "luz.mamani@example.pe", phone = "+51911222333", firstName = "Luz", lastName = "Mamani", birthDate = "2012-03-01")

    /** The minor invites the adult and the adult accepts; the minor confirms when told. */
    private fun link(minor: TokenPairDto, adult: TokenPairDto, confirm: Boolean = false) = runBlocking {
        // The minor invites by `EMAIL`, which reaches the seeded adult.
        val code = api.guardianInvite(minor.accessToken, EMAIL).shareCode
        api.guardianAccept(adult.accessToken, code)
        // The confirmation is made only when asked, so callers can leave the link claimed but
        // unconfirmed.
        if (confirm) api.guardianConfirm(minor.accessToken, null, true)
    }

    /** Opens the drawer from the top bar's menu and taps one of its entries. */
    private fun drawer(entry: String) {
        // Waits for the tab bar so the menu button exists.
        see("Principal")
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        // Advances twenty frames so the drawer is open before its entry is tapped.
        repeat(20) { tick() } // the drawer slides in
        tap(entry)
    }

    private fun see(text: String, substring: Boolean) {
        // Waits up to 10 s; with `substring`, a node matches on part of its text.
        waitFor(10_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Types into the node returned by `shown(field)`, appending to any text already there.
     */
    private fun enter(field: String, text: String) = shown(field).performTextInput(text)

    /** Answers the photo picker the app just opened with a small picture. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>) {
        // Writes a blank 64×48 PNG to a temporary file.
        val file = File.createTempFile("foto", ".png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        rule.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            // Takes the next activity started for a result, which is expected to be the photo
            // picker.
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }
}
