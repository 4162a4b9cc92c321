package pe.midanex.app.data

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pe.midanex.app.data.AuthRepository.GoogleSignInOutcome
import pe.midanex.app.data.local.AttendanceCache
import pe.midanex.app.data.local.AttendanceFlusher
import pe.midanex.app.data.local.ChatCache
import pe.midanex.app.data.local.OutboxFlusher
import pe.midanex.app.data.local.PendingScanEntity
import pe.midanex.stubs.server.StandInServer
import pe.midanex.stubs.server.startStandInServer

/** The data-layer rules the jobs rest on, through AuthRepository, AuthApi, the stores, the caches and the flushers. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * Robolectric's application, shared by the token and config stores and by the caches the tests
     * build.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Tests assert on this same instance after repository calls, since the repository reads,
     * renews and clears the tokens through it.
     */
    private val tokens = TokenStore(context)
    private val configStore = AppConfigStore(context)
    /**
     * Started lazily by serverRepo and reused within a test; it is null until then, and null again
     * when a test stops it itself.
     */
    private var server: StandInServer? = null

    /** Repository on the stand-in server (the API base URL is read when AuthApi is built). */
    private fun serverRepo(): AuthRepository {
        val s = server ?: startStandInServer().also { server = it }
        // Set before the repository is built, because AuthApi reads the base URL when it is
        // constructed.
        System.setProperty("maki.api.base.url", s.baseUrl)
        return AuthRepository(tokenStore = tokens, configStore = configStore)
    }

    /**
     * The nanoTime suffix gives each call a new address, and saving the returned pair makes the
     * test start logged in as that account.
     */
    private suspend fun registerAndSave(): TokenPairDto =
        AuthApi().register("ana${System.nanoTime()}@correo.pe", "clave-segura-1", "Ana", "Pérez", null, "dev-1")
            .also { tokens.save(it.accessToken, it.refreshToken, it.user.email) }

    /** Repository whose AuthApi talks to a MockEngine; every request is kept in [requests]. */
    private val requests = mutableListOf<HttpRequestData>()
    private fun mockRepo(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData): AuthRepository {
        // The request is appended before the handler runs, so requests also holds calls whose
        // handler throws, as the devB batch does in the attendance test.
        val client = HttpClient(MockEngine { requests += it; handler(it) }) {
            install(ContentNegotiation) { json(Json { encodeDefaults = true; explicitNulls = false }) }
            // With expectSuccess off, Ktor hands back non-2xx responses instead of throwing, so
            // the assertions see the repository's own error mapping.
            expectSuccess = false
        }
        // Seeds placeholder tokens, so calls that need an access token are attempted against the
        // mock.
        tokens.save("at", "rt", "ana@correo.pe")
        // The host is never resolved, because MockEngine answers every request.
        return AuthRepository(api = AuthApi("http://api.test", client), tokenStore = tokens, configStore = configStore)
    }

    /**
     * Declares a JSON content type so that ContentNegotiation decodes the body.
     */
    private fun MockRequestHandleScope.respondJson(text: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(text, status, headersOf(HttpHeaders.ContentType, "application/json"))

    /**
     * Reads a sent body back as JSON, so the tests can check fields such as client_msg_id,
     * device_id and scans.
     */
    private suspend fun HttpRequestData.jsonBody(): JsonObject = Json.parseToJsonElement(body.toByteArray().decodeToString()).jsonObject

    @After
    fun tearDown() {
        server?.stop()
        // Without this, a TTL of 0 or a stubbed accesses value would leak into the next test.
        listOf("maki.api.base.url", "maki.stub.accessTtlSeconds", "maki.stub.accesses").forEach { System.clearProperty(it) }
    }

    @Test
    fun unauthorizedRenewsTheSessionOnce_otherErrorsKeepItAndCarryTheServerMessage() = runBlocking {
        val repo = serverRepo()
        // With a TTL of 0, the registered pair is expired from the start.
        System.setProperty("maki.stub.accessTtlSeconds", "0") // every access token issued now is already expired
        val registered = registerAndSave()
        // restoreSession: /me answers UNAUTHORIZED, so the refresh token is used and the new pair stored.
        assertTrue(repo.restoreSession())
        val renewed = tokens.accessToken
        // Both tokens must change, because a refresh rotates the refresh token as well.
        assertNotEquals(registered.accessToken, renewed)
        assertNotEquals(registered.refreshToken, tokens.refreshToken)
        // withFreshAccess: the call fails with UNAUTHORIZED, is renewed once and retried with the new token.
        System.clearProperty("maki.stub.accessTtlSeconds")
        assertEquals(1, repo.loadSessions().size)
        // The token in renewed was issued with a TTL of 0, so loadSessions had to renew once more.
        assertNotEquals(renewed, tokens.accessToken)
        // Another error code: no refresh, the tokens stay, the server's code and message reach the caller.
        val kept = tokens.accessToken to tokens.refreshToken
        // If revokeSession returned normally, exceptionOrNull gives null and the cast throws,
        // which fails the test.
        val e = runCatching { repo.revokeSession("no-such-session") }.exceptionOrNull() as AuthException
        assertEquals("SESSION_NOT_FOUND" to "Esa sesión no existe o ya se cerró.", e.code to e.message)
        assertEquals(kept, tokens.accessToken to tokens.refreshToken)
        // A refused refresh ends the session.
        tokens.save("at_bogus", "rt_bogus", "ana@correo.pe")
        assertFalse(repo.restoreSession())
        assertFalse(tokens.isLoggedIn)
    }

    @Test
    fun googleSignIn428IsProfileRequired_aSessionIsStored() = runBlocking {
        val repo = serverRepo()
        val outcome = repo.googleSignIn("google:rosa.quispe")
        assertTrue(outcome is GoogleSignInOutcome.NeedsProfile)
        val profile = (outcome as GoogleSignInOutcome.NeedsProfile).profile
        assertEquals("rosa.quispe@gmail.com", profile.email)
        assertEquals(setOf("birth_date", "accept_terms"), profile.missing.toSet())
        // A 428 answer stores no session.
        assertFalse(tokens.isLoggedIn)
        // Supplying the two missing fields turns the same id token into a full sign-in stored
        // under the Gmail address.
        assertEquals(GoogleSignInOutcome.Authenticated, repo.googleSignIn("google:rosa.quispe", acceptTerms = true, birthDate = "2000-05-04"))
        assertEquals("rosa.quispe@gmail.com", tokens.email)
        assertTrue(tokens.isLoggedIn)
    }

    @Test
    fun responses_204IsNone_errorJsonIsTheMessage_otherBodiesFallBackToTheStatus() = runBlocking {
        // Routes by path: a 409 with a JSON error, a 502 with an HTML body, and an empty 204 for
        // every other path.
        val repo = mockRepo { request ->
            when (request.url.encodedPath) {
                "/v1/verification/requests" -> respondJson("""{"error":{"code":"ALREADY_PENDING","message":"Ya tienes una verificación en curso."}}""", HttpStatusCode.Conflict)
                "/me/sessions" -> respond("<html>Bad gateway</html>", HttpStatusCode.BadGateway)
                else -> respond("", HttpStatusCode.NoContent)
            }
        }
        // Each of these three calls gets a 204, and each must give null rather than fail.
        assertNull(repo.verificationMe())
        assertNull(repo.groupCallActive("conv-1"))
        assertNull(repo.classSessionActive("course-1"))
        val e1 = runCatching { repo.verificationStart() }.exceptionOrNull() as AuthException
        assertEquals("ALREADY_PENDING" to "Ya tienes una verificación en curso.", e1.code to e1.message)
        val e2 = runCatching { repo.loadSessions() }.exceptionOrNull() as AuthException
        // The HTML body cannot be parsed, so the caller gets HTTP_<status> as the code and a
        // generic message carrying 502.
        assertEquals("HTTP_502" to "No se pudo completar la operación (502)", e2.code to e2.message)
        // Only an UNAUTHORIZED answer may trigger a refresh; a 409 or a 502 must not.
        assertTrue(requests.none { it.url.encodedPath == "/v1/auth/refresh" })
    }

    @Test
    fun outboxIsSentInOrder_stopsAtTheFirstFailure_andIsEmptiedOnTheNextFlush() = runBlocking {
        val cache = ChatCache(context)
        // Clears leftovers, because the Room database persists from one test to the next.
        cache.outbox().forEach { cache.dequeue(it.clientMsgId) } // the Room database outlives a test
        cache.clearMessages("conv")
        // Three optimistic messages, c1 to c3, with createdAt seconds 0, 1 and 2, are each saved
        // locally and queued.
        listOf("c1", "c2", "c3").forEachIndexed { i, id ->
            val optimistic = ChatMessageDto(id = "local-$id", conversationId = "conv", senderId = "me", clientMsgId = id,
                body = "hola $i", createdAt = "2025-01-01T10:00:0${i}Z", mine = true, pending = true)
            cache.saveMessage(optimistic)
            cache.enqueue(optimistic)
        }
        var offline = true
        val repo = mockRepo { request ->
            val id = request.jsonBody()["client_msg_id"]!!.jsonPrimitive.content
            // While offline is true, only c2 fails, with a 500.
            if (id == "c2" && offline) respondJson("""{"error":{"code":"INTERNAL","message":"Error interno"}}""", HttpStatusCode.InternalServerError)
            else respondJson("""{"id":"s-$id","conversation_id":"conv","sender_id":"me","client_msg_id":"$id","body":"x","created_at":"2025-01-01T10:01:00Z","mine":true}""")
        }
        // The flush returns only messages the server confirmed: c1 succeeds, c2 fails, and c3 is
        // never sent, so just c1 and c2 reach the mock.
        assertEquals(listOf("s-c1"), OutboxFlusher.flush(cache, repo).map { it.id })
        assertEquals(listOf("c1", "c2"), requests.map { it.jsonBody()["client_msg_id"]!!.jsonPrimitive.content })
        assertEquals("/v1/chat/conversations/conv/messages", requests[0].url.encodedPath)
        assertEquals(listOf("c2", "c3"), cache.outbox().map { it.clientMsgId })
        // The failed head of the queue counts one attempt and keeps the server's error message.
        assertEquals(1 to "Error interno", cache.outbox()[0].attempts to cache.outbox()[0].lastError)
        // c1's local copy is replaced by the server's s-c1, while the unsent ones keep their local
        // ids.
        assertEquals(setOf("s-c1", "local-c2", "local-c3"), cache.messages("conv").map { it.id }.toSet())

        offline = false
        assertEquals(listOf("s-c2", "s-c3"), OutboxFlusher.flush(cache, repo).map { it.id })
        // Only the two remaining messages are sent again, so c2 appears twice in the request log.
        assertEquals(listOf("c1", "c2", "c2", "c3"), requests.map { it.jsonBody()["client_msg_id"]!!.jsonPrimitive.content })
        assertTrue(cache.outbox().isEmpty())
        assertEquals(setOf("s-c1", "s-c2", "s-c3"), cache.messages("conv").map { it.id }.toSet())
    }

    @Test
    fun attendanceQueueIsSentPerDevice_keptFromTheFirstFailure_andEmptiedOnTheNextFlush() = runBlocking {
        val cache = AttendanceCache(context)
        cache.pending().forEach { cache.dequeue(it.clientId) }
        // Four scans are queued: a1 and a2 on devA, b1 on devB and c1 on devC, with scannedAt
        // seconds 0 to 3.
        listOf("a1" to "devA", "b1" to "devB", "a2" to "devA", "c1" to "devC").forEachIndexed { i, (id, device) ->
            cache.enqueue(PendingScanEntity(clientId = id, deviceId = device, qrCode = "QR-$id",
                scannedAt = "2025-03-01T08:00:0${i}Z", createdAt = "2025-03-01T08:00:0${i}Z"))
        }
        var offline = true
        val repo = mockRepo { request ->
            val body = request.jsonBody()
            // Throwing simulates lost connectivity for devB's batch; the request is still logged.
            if (body["device_id"]!!.jsonPrimitive.content == "devB" && offline) throw IOException("sin red")
            val ids = body["scans"]!!.jsonArray.map { it.jsonObject["client_id"]!!.jsonPrimitive.content }
            // Answers ok for every client_id in the batch.
            respondJson("""{"results":[${ids.joinToString(",") { """{"client_id":"$it","status":"ok"}""" }}]}""")
        }
        // Wrapped in runBlocking because jsonBody suspends.
        fun sentBodies() = runBlocking { requests.map { it.jsonBody() } }

        val first = AttendanceFlusher.flush(cache, repo)
        assertEquals(listOf("a1", "a2"), first.results.map { it.clientId })
        // devA's batch of a1 and a2 succeeds (sent 2); devB fails, and the flush keeps b1 and the
        // untried c1 (kept 2), so only two batches go out.
        assertEquals(2 to 2, first.sent to first.kept)
        assertEquals("Sin conexión: los escaneos siguen guardados con la hora del equipo.", first.error)
        assertEquals(listOf("devA", "devB"), sentBodies().map { it["device_id"]!!.jsonPrimitive.content })
        // The second scan in devA's batch is a2, carrying its own QR code and its own device time,
        // 08:00:02.
        val scanA = sentBodies()[0]["scans"]!!.jsonArray[1].jsonObject
        assertEquals("QR-a2" to "2025-03-01T08:00:02Z", scanA["qr_code"]!!.jsonPrimitive.content to scanA["scanned_at"]!!.jsonPrimitive.content)
        // b1 records one failed attempt, while c1 shows 0 because devC was never tried.
        assertEquals(listOf("b1" to 1, "c1" to 0), cache.pending().map { it.clientId to it.attempts })

        offline = false
        val second = AttendanceFlusher.flush(cache, repo)
        // The second flush sends b1 and c1, keeps nothing and reports no error.
        assertEquals(Triple(2, 0, null), Triple(second.sent, second.kept, second.error))
        assertEquals(listOf("devA", "devB", "devB", "devC"), sentBodies().map { it["device_id"]!!.jsonPrimitive.content })
        assertEquals(0, cache.count())
    }

    @Test
    fun appConfigIsCachedWhileFresh_refetchedWhenStaleOrForced_andStaleCacheServesOffline() = runBlocking {
        val repo = serverRepo()
        registerAndSave()
        System.setProperty("maki.stub.accesses", "chess")
        assertEquals(setOf("chess"), repo.appConfigState("1.0.0").accesses)
        System.setProperty("maki.stub.accesses", "juntas")
        assertEquals(setOf("chess"), repo.appConfigState("1.0.0").accesses) // fresh cache, server not asked
        assertEquals(setOf("juntas"), repo.appConfigState("1.0.0", forceRefresh = true).accesses)

        // Backdates the saved time by 11 minutes, which the test expects the config cache to treat
        // as stale.
        fun ageCache() = context.getSharedPreferences("maki_app_config", Context.MODE_PRIVATE).edit()
            .putLong("config_saved_at", System.currentTimeMillis() - 11 * 60_000L).commit()
        ageCache()
        System.setProperty("maki.stub.accesses", "negocios")
        assertEquals(setOf("negocios"), repo.appConfigState("1.0.0").accesses) // stale: fetched again
        ageCache()
        // Nulling the field keeps tearDown from stopping the server a second time.
        server!!.stop(); server = null
        assertEquals(setOf("negocios"), repo.appConfigState("1.0.0").accesses) // offline: last cache, however old
    }
}
