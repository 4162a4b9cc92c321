package pe.midanex.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.TokenPairDto

/** Calls (M61-M66, J17, S13): the app's user against a second user who acts through the API and the room service. */
@RunWith(RobolectricTestRunner::class)
class CallsJobsTest : JobsTest() {

    // ---- S13, M63, M64: the call host rings, the call is answered, muted and hung up ----

    @Test
    fun anIncomingCallRingsIsAnsweredAndTheHangUpEndsItForBoth() {
        val ana = seedUser()
        val luis = luis()
        val call = directCall(luis, ana)
        launchSignedIn(ana)
        shows("Llamada entrante", 15_000)
        shows("Luis Rojas · Llamada de voz")
        press("Contestar")
        shows("Colgar")
        assertEquals("active", runBlocking { api.callGet(luis.accessToken, call.call.id) }.status)
        room(call, "join", """{"microphone":true}""")
        shows("Conectada")
        press("Silenciar")
        shows("Activar micrófono")
        waitFor { !peerIn(call).getValue("microphone").jsonPrimitive.boolean }
        press("Colgar")
        gone("Colgar")
        assertEquals("ended", runBlocking { api.callGet(luis.accessToken, call.call.id) }.status)
    }

    @Test
    fun aRejectedCallStopsRingingAndTheCallersHangUpClosesTheCall() {
        val ana = seedUser()
        val luis = luis()
        val first = directCall(luis, ana)
        launchSignedIn(ana)
        shows("Llamada entrante", 15_000)
        press("Rechazar")
        gone("Llamada entrante")
        assertEquals("rejected", runBlocking { api.callGet(luis.accessToken, first.call.id) }.status)
        val second = directCall(luis, ana, "video")
        shows("Luis Rojas · Videollamada", 15_000)
        press("Contestar")
        shows("Colgar")
        runBlocking { api.callEnd(luis.accessToken, second.call.id) }
        shows("La llamada terminó")
        gone("Colgar")
    }

    // ---- helpers ----

    private fun luis() = seedUser("luis.rojas@example.pe", "+51911111111", "Luis", "Rojas")

    private fun directCall(caller: TokenPairDto, callee: TokenPairDto, kind: String = "audio"): CallCredentialsDto =
        runBlocking {
            val conversation = api.chatCreateConversation(caller.accessToken, callee.user.id)
            api.callStart(caller.accessToken, conversation.id, kind)
        }

    private fun press(text: String) = rule.onNodeWithText(text).performClick()

    /** Waits, moving a held compose clock on (the chats tab polls) so that its delays pass. */
    private fun waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) = rule.waitUntil(timeoutMillis) {
        if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(50)
        condition()
    }

    private fun shows(text: String, timeoutMillis: Long = 15_000) =
        waitFor(timeoutMillis) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun icon(description: String, timeoutMillis: Long = 15_000) {
        waitFor(timeoutMillis) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
    }

    private fun gone(text: String) =
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The second user's side of the room service, with the room url and token the server handed them. */
    private fun room(session: CallCredentialsDto, path: String, body: String? = null): JsonObject {
        val connection = URL("${session.url}/$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${session.token}")
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return Json.parseToJsonElement(connection.inputStream.reader().readText().ifBlank { "{}" }).jsonObject
    }

    /** The other participant as the second user's room reports them. */
    private fun peerIn(session: CallCredentialsDto) = room(session, "state").getValue("participants").jsonArray.single().jsonObject
}
