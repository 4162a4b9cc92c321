// Stand-in for the LiveKit Android SDK's Room (see io.livekit.android.LiveKit). connect() joins the room service at
// the URL the app's server handed out (the stand-in server's /rtc), with the token it handed out; then the room polls
// that service and turns what it reports (participants, their microphone and camera state, data messages, the room
// closing or this participant being removed) into room events. The local microphone and camera state is sent to it.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class Room internal constructor(@Suppress("unused") private val context: Context) {
    /**
     * Unlike the LiveKit SDK's Room.State, this one has no RECONNECTING: a failed poll simply
     * retries while the state stays CONNECTED.
     */
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable<RoomEvent>(flow)

    val localParticipant = LocalParticipant(this)

    @Volatile
    var remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var poller: Job? = null
    @Volatile private var base: String? = null
    @Volatile private var token: String? = null
    private var seq = 0L

    suspend fun connect(url: String, token: String) {
        state = State.CONNECTING
        // The SDK opens a WebSocket signalling connection; this stub instead rewrites a ws or wss
        // URL to http or https and joins with a plain HTTP POST.
        val service = url.trimEnd('/').replaceFirst(Regex("^ws"), "http")
        val joined = try {
            withContext(Dispatchers.IO) { call("POST", "$service/join", token, localState()) }
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw e
        }
        base = service
        this.token = token
        localParticipant.identity = joined.text("identity")?.let { Participant.Identity(it) }
        localParticipant.name = joined.text("name")
        localParticipant.sid = Participant.Sid(joined.text("sid").orEmpty())
        seq = joined.number("seq") ?: 0L
        state = State.CONNECTED
        apply(joined)
        poller = scope.launch {
            while (isActive && state == State.CONNECTED) {
                // Changes arrive only through this poll, every POLL_MILLIS, whereas the SDK has
                // them pushed over its signalling connection.
                delay(POLL_MILLIS)
                val snapshot = try {
                    call("GET", "$service/state?after=$seq", token, null)
                } catch (e: RoomServiceException) {
                    // A 401, 403, 404 or 410 ends the room with a null error; any other failed
                    // poll is retried silently.
                    if (e.status in GONE) closed(null)
                    continue
                } catch (e: IOException) {
                    continue
                }
                if (state == State.CONNECTED) apply(snapshot)
            }
        }
    }

    fun disconnect() {
        val service = base
        val grant = token
        if (state == State.DISCONNECTED && service == null) return
        base = null
        token = null
        closed(null)
        if (service != null && grant != null) {
            scope.launch { runCatching { call("POST", "$service/leave", grant, null) } }
        }
    }

    /** Nothing is drawn: there is no media. */
    fun initVideoRenderer(renderer: SurfaceViewRenderer) = Unit

    internal suspend fun setLocalTrack(source: Track.Source, enabled: Boolean): Boolean {
        val local = localParticipant
        if (source == Track.Source.MICROPHONE) {
            val publication = local.publications[source]
            if (publication == null) {
                local.publications[source] = TrackPublication(AudioTrack("microphone"), source, muted = !enabled)
            } else {
                publication.muted = !enabled
            }
        } else if (enabled && local.publications[source] == null) {
            val publication = TrackPublication(VideoTrack("camera"), source)
            local.publications[source] = publication
            // Emitted as soon as the camera is enabled, whether or not the room is connected.
            flow.tryEmit(RoomEvent.LocalTrackSubscribed(this, publication, local))
        } else if (!enabled) {
            local.publications.remove(source)
        }
        val service = base
        val grant = token
        if (state == State.CONNECTED && service != null && grant != null) {
            val key = if (source == Track.Source.MICROPHONE) "microphone" else "camera"
            // Best effort: a room that is gone shows up on the next poll.
            withContext(Dispatchers.IO) { runCatching { call("POST", "$service/tracks", grant, "{\"$key\":$enabled}") } }
        }
        return true
    }

    private fun localState(): String {
        val mic = localParticipant.publications[Track.Source.MICROPHONE]?.let { !it.muted } ?: false
        val camera = localParticipant.publications[Track.Source.CAMERA] != null
        return "{\"microphone\":$mic,\"camera\":$camera}"
    }

    private fun closed(error: Exception?) {
        if (state == State.DISCONNECTED && remoteParticipants.isEmpty() && poller == null) return
        state = State.DISCONNECTED
        poller?.cancel()
        poller = null
        remoteParticipants = emptyMap()
        flow.tryEmit(RoomEvent.Disconnected(this, error))
    }

    /** Turns one report of the room service into events, against what was known before. */
    private fun apply(snapshot: JsonObject) {
        if (snapshot.flag("connected") == false) {
            closed(null)
            return
        }
        val me = snapshot["me"] as? JsonObject
        val myMic = localParticipant.publications[Track.Source.MICROPHONE]
        if (me != null && myMic != null && !myMic.muted && me.flag("microphone") == false) {
            myMic.muted = true
            flow.tryEmit(RoomEvent.TrackMuted(this, localParticipant, myMic))
        }
        val before = remoteParticipants
        val now = LinkedHashMap<Participant.Identity, RemoteParticipant>()
        val joined = mutableListOf<RemoteParticipant>()
        val reported = (snapshot["participants"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        for (p in reported) {
            val identity = Participant.Identity(p.text("identity") ?: continue)
            val participant = before[identity]
                ?: RemoteParticipant(Participant.Sid(p.text("sid").orEmpty()), identity, p.text("name")).also { joined += it }
            now[identity] = participant
        }
        remoteParticipants = now
        joined.forEach { flow.tryEmit(RoomEvent.ParticipantConnected(this, it)) }
        for (p in reported) {
            val participant = now[Participant.Identity(p.text("identity") ?: continue)] ?: continue
            participant.name = p.text("name")
            updateTracks(participant, p.flag("microphone") == true, p.flag("camera") == true)
        }
        for ((identity, gone) in before) {
            if (identity in now) continue
            gone.publications.remove(Track.Source.CAMERA)?.track?.let {
                flow.tryEmit(RoomEvent.TrackUnsubscribed(this, it, gone))
            }
            flow.tryEmit(RoomEvent.ParticipantDisconnected(this, gone))
        }
        for (m in (snapshot["messages"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }) {
            seq = maxOf(seq, m.number("seq") ?: seq)
            val from = m.text("from")?.let { now[Participant.Identity(it)] }
            flow.tryEmit(RoomEvent.DataReceived(this, m.text("data").orEmpty().toByteArray(Charsets.UTF_8), from))
        }
    }

    private fun updateTracks(participant: RemoteParticipant, microphone: Boolean, camera: Boolean) {
        val mic = participant.publications[Track.Source.MICROPHONE]
        if (mic == null) {
            val publication = TrackPublication(AudioTrack("microphone"), Track.Source.MICROPHONE, muted = !microphone)
            participant.publications[Track.Source.MICROPHONE] = publication
            flow.tryEmit(RoomEvent.TrackSubscribed(this, publication.track!!, publication, participant))
        } else if (mic.muted == microphone) {
            mic.muted = !microphone
            val event = if (microphone) RoomEvent.TrackUnmuted(this, participant, mic) else RoomEvent.TrackMuted(this, participant, mic)
            flow.tryEmit(event)
        }
        val video = participant.publications[Track.Source.CAMERA]
        if (camera && video == null) {
            val publication = TrackPublication(VideoTrack("camera"), Track.Source.CAMERA)
            participant.publications[Track.Source.CAMERA] = publication
            flow.tryEmit(RoomEvent.TrackSubscribed(this, publication.track!!, publication, participant))
        } else if (!camera && video != null) {
            participant.publications.remove(Track.Source.CAMERA)
            flow.tryEmit(RoomEvent.TrackUnsubscribed(this, video.track!!, participant))
        }
    }

    private class RoomServiceException(val status: Int, message: String) : IOException(message)

    private fun call(method: String, url: String, token: String, body: String?): JsonObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.reader().readText() }.orEmpty()
        val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        if (status !in 200..299) {
            val message = (json["error"] as? JsonObject)?.text("message") ?: "No se pudo conectar con la sala ($status)"
            throw RoomServiceException(status, message)
        }
        return json
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.flag(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.number(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    private companion object {
        const val POLL_MILLIS = 400L
        val GONE = setOf(401, 403, 404, 410)
    }
}
