/*
 * Exercises voice, video and group calls through the app's UI under Robolectric, while a second
 * account drives the other end through `api` and direct HTTP requests to the room service. Each
 * test seeds users and often starts the call from the other side before signing the app's user in.
 * It then alternates UI presses with server reads such as callGet, groupCallJoin or
 * groupCallParticipants to confirm each step reached the server. The room helper needs the url and
 * token from a CallCredentialsDto, so room requests can only be made for a session the server has
 * issued credentials for.
 */
package pe.midanex.app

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
import org.robolectric.annotation.Config
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.TokenPairDto

/** Calls: the app's user against a second user who acts through the API and the room service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // the chat list and the call's controls fit on screen (README: why 320 dp)
class CallsJobsTest : JobsTest() {

    // ---- The call host rings, the call is answered, muted and hung up ----

    @Test
    fun anIncomingCallRingsIsAnsweredAndTheHangUpEndsItForBoth() {
        val ana = seedUser()
        val luis = luis()
        // The call starts before launch, so the app must show the ringing screen on its own within
        // 15 seconds.
        val call = directCall(luis, ana)
        launchSignedIn(ana)
        see("Llamada entrante", 15_000)
        see("Luis Rojas · Llamada de voz")
        press("Contestar")
        see("Colgar")
        // Answering in the app must make the call active on the server, read with the caller's
        // token.
        assertEquals("active", runBlocking { api.callGet(luis.accessToken, call.call.id) }.status)
        // The caller joins the room with the microphone on, which is what lets the app reach the
        // connected state.
        room(call, "join", """{"microphone":true}""")
        see("Conectada")
        press("Silenciar")
        see("Activar micrófono")
        // The mute pressed in the app must reach the room service: the caller's view of the other
        // participant reports the microphone off.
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
        see("Llamada entrante", 15_000)
        press("Rechazar")
        gone("Llamada entrante")
        assertEquals("rejected", runBlocking { api.callGet(luis.accessToken, first.call.id) }.status)
        // A second call, this time video, checks that the app rings again after a rejection and
        // labels the kind correctly.
        val second = directCall(luis, ana, "video")
        see("Luis Rojas · Videollamada", 15_000)
        press("Contestar")
        see("Colgar")
        // The caller ends the call through the API; the app must notice and close its call screen.
        runBlocking { api.callEnd(luis.accessToken, second.call.id) }
        see("La llamada terminó")
        gone("Colgar")
    }

    // ---- A call started from the conversation, then the call history ----

    @Test
    fun aCallStartedFromTheConversationRingsForThePeerAndShowsInTheHistory() {
        val ana = seedUser()
        val luis = luis()
        // The conversation is created from the other side so it appears in the app user's chat
        // list.
        runBlocking { api.chatCreateConversation(luis.accessToken, ana.user.id) }
        open(ana)
        see("Chats")
        press("Chats")
        see("Luis Rojas")
        press("Luis Rojas")
        pressIcon("Llamada de voz")
        see("Colgar")
        // The app placed the call, so the peer's active call must be ringing and name the app
        // user; `!!` fails the test if no call is active.
        val ringing = runBlocking { api.callActive(luis.accessToken) }.call!!
        assertEquals("ringing" to "Ana Quispe", ringing.status to ringing.peer.displayName)
        // The peer accepts before the hang-up, so the history entry below describes an answered
        // outgoing call that ended.
        runBlocking { api.callAccept(luis.accessToken, ringing.id) }
        press("Colgar")
        gone("Colgar")
        assertEquals("ended", runBlocking { api.callGet(luis.accessToken, ringing.id) }.status)
        pressIcon("Más opciones")
        press("Historial de llamadas")
        see("Luis Rojas · Llamada de voz saliente · terminada")
    }

    // ---- A group call started by its host: waiting room, a refusal, a muted participant, the end ----

    @Test
    fun theHostOfAGroupCallAdmitsRefusesMutesAndEndsItForAll() {
        val ana = seedUser()
        val luis = luis()
        val eva = seedUser("eva.soto@example.pe", "+51922222222", "Eva", "Soto")
        val group = runBlocking { api.chatCreateGroup(ana.accessToken, "Familia", listOf(luis.user.id, eva.user.id)) }
        open(ana)
        see("Chats")
        press("Chats")
        see("Familia")
        press("Familia")
        pressIcon("Llamada de voz")
        see("Silenciar a todos")
        // The app started the call, so the other member looks it up by group. That member's first
        // join lands in the waiting room.
        val callId = runBlocking { api.groupCallActive(luis.accessToken, group.id) }!!.call.id
        assertEquals("waiting", runBlocking { api.groupCallJoin(luis.accessToken, callId) }.status)
        see("Sala de espera (1)", 15_000)
        press("Sala de espera (1)")
        press("Admitir")
        press("Cerrar")
        // After admission, a repeated join returns room credentials; `!!` fails if the admission
        // never reached the server.
        val admitted = runBlocking { api.groupCallJoin(luis.accessToken, callId) }.credentialsOrNull()!!
        runBlocking { api.groupCallJoin(eva.accessToken, callId) }
        see("Sala de espera (1)", 15_000)
        press("Sala de espera (1)")
        see("Eva Soto")
        press("Rechazar")
        press("Cerrar")
        // The refused member's join fails with the server's message, which runCatching captures
        // for the check below.
        val refused = runCatching { runBlocking { api.groupCallJoin(eva.accessToken, callId) } }.exceptionOrNull()
        assertEquals("El host no te admitió.", refused?.message)
        room(admitted, "join", """{"microphone":true}""")
        pressIcon("Silenciar a Luis Rojas")
        // The host's mute shows up in the admitted member's own room state under "me".
        waitFor { room(admitted, "state").getValue("me").jsonObject.getValue("microphone").jsonPrimitive.boolean.not() }
        press("Colgar")
        gone("Colgar")
        // A join attempt after the host hangs up reports the call as ended, showing that the
        // hang-up ended it for everyone.
        assertEquals("ended", runBlocking { api.groupCallJoin(luis.accessToken, callId) }.call.status)
    }

    // ---- A member joins from the invite, waits, is admitted, is muted and then removed by the host ----

    @Test
    fun aMemberJoinsAGroupCallFromTheInviteIsMutedAndRemovedByTheHost() {
        val ana = seedUser()
        val luis = luis()
        val group = runBlocking { api.chatCreateGroup(luis.accessToken, "Familia", listOf(ana.user.id)) }
        // The other member hosts the call, so the app user enters as a non-host through the
        // group's ongoing-call banner.
        val host = runBlocking { api.groupCallStart(luis.accessToken, group.id, "audio") }
        open(ana)
        see("Chats")
        press("Chats")
        see("Familia")
        press("Familia")
        see("Llamada grupal en curso", 15_000)
        press("Unirme")
        see("Esperando que el anfitrión te admita en la llamada de Familia.")
        runBlocking { api.groupCallAdmit(luis.accessToken, host.call.id, ana.user.id) }
        see("Levantar mano", 15_000)
        press("Levantar mano")
        // The raised hand must appear in the participant list that the host reads.
        waitFor { runBlocking { api.groupCallParticipants(luis.accessToken, host.call.id) }.any { it.handRaised } }
        runBlocking { api.groupCallModerate(luis.accessToken, host.call.id, ana.user.id, "mute") }
        see("Activar micrófono")
        // Removal closes the call screen and leaves a notice for the removed user.
        runBlocking { api.groupCallModerate(luis.accessToken, host.call.id, ana.user.id, "remove") }
        gone("Colgar")
        see("Te retiraron de la llamada.", 15_000)
    }

    // ---- helpers ----

    private fun luis() = seedUser("luis.rojas@example.pe", "+51911111111", "Luis", "Rojas")

    private fun directCall(caller: TokenPairDto, callee: TokenPairDto, kind: String = "audio"): CallCredentialsDto =
        runBlocking {
            // callStart takes a conversation id, so the conversation is created first; kind
            // defaults to audio.
            val conversation = api.chatCreateConversation(caller.accessToken, callee.user.id)
            api.callStart(caller.accessToken, conversation.id, kind)
        }

    /** Starts signed in as [t], the terms accepted (their card would cover the chats). */
    private fun open(t: TokenPairDto) {
        acceptTerms(t)
        launchSignedIn(t)
    }

    /** The second user's side of the room service, with the room url and token the server handed them. */
    private fun room(session: CallCredentialsDto, path: String, body: String? = null): JsonObject {
        // The path is appended to the room url issued with the credentials, and the token is sent
        // as a Bearer header.
        val connection = URL("${session.url}/$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${session.token}")
        // A body turns the request into a JSON POST; without one it stays the default GET.
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // An empty response body is parsed as an empty object, so calls made only for their effect
        // still return a JsonObject.
        return Json.parseToJsonElement(connection.inputStream.reader().readText().ifBlank { "{}" }).jsonObject
    }

    /** The other participant as the second user's room reports them. */
    private fun peerIn(session: CallCredentialsDto) = room(session, "state").getValue("participants").jsonArray.single().jsonObject
}
