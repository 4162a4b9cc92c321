// Stand-in for the app's backend API (the real server is not available here): calls.
// 1:1 calls (start, status, accept, reject, end, history), group calls (start, join, waiting room, moderation),
// the live-class join token, and the room service under /rtc that the LiveKit stand-in
// (stubs/android/io/livekit) connects to with the url and token handed out here: who is in a room, each one's
// microphone and camera state, data messages (moderators' "mute:<identity>" / "kick:<identity>"). No media.
// A participant's identity in a room is the user id. Built on the chat model (state.chat): a call belongs
// to a conversation and reaches its members.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class CallParticipant(val userId: String, var role: String, var state: String, val joinedAt: String = isoNow()) {
    var handRaised = false
}

class Call(
    val id: String,
    val kind: String,
    val conversationId: String,
    val callerId: String,
    /** The callee of a 1:1 call; null for a group call. */
    val calleeId: String?,
    var status: String,
    val createdAt: String = isoNow(),
) {
    val group get() = calleeId == null
    val room get() = "call-$id"
    /** Group calls: by user id. */
    val participants = LinkedHashMap<String, CallParticipant>()
}

class RoomMember(val identity: String, val name: String, val sid: String) {
    var microphone = false
    var camera = false
}

class RoomMessage(val seq: Long, val from: String?, val data: String)

class CallRoom(val name: String) {
    val members = LinkedHashMap<String, RoomMember>()
    val messages = ArrayList<RoomMessage>()
    var seq = 0L
    var open = true
}

class RoomGrant(val room: String, val identity: String, val name: String)

class CallsState(private val state: StandInState) {
    val calls = LinkedHashMap<String, Call>()
    val rooms = HashMap<String, CallRoom>()
    /** Room tokens handed out, by token. */
    val grants = HashMap<String, RoomGrant>()
    /** Rooms that stay open only while their owner says so (a live class: while the class is live). */
    val liveChecks = HashMap<String, () -> Boolean>()

    /** A token that lets [userId] into [room] (opened when new). */
    fun roomToken(room: String, userId: String): String {
        rooms.getOrPut(room) { CallRoom(room) }
        // The token is a random opaque string that is only valid through the `grants` map kept
        // here. Real LiveKit access tokens are signed JWTs that carry the room and identity
        // themselves and can be checked without a server-side lookup.
        val token = StandInState.randomToken("rt_room_")
        grants[token] = RoomGrant(room, userId, state.chat.nameOf(userId))
        return token
    }

    fun closeRoom(room: String) {
        rooms[room]?.let { it.open = false; it.members.clear() }
        grants.values.removeIf { it.room == room }
    }

    /** Takes [userId] out of [room]; their tokens stop working. */
    fun removeFromRoom(room: String, userId: String) {
        rooms[room]?.members?.remove(userId)
        grants.values.removeIf { it.room == room && it.identity == userId }
    }

    fun send(room: String, from: String?, data: String) {
        val r = rooms[room] ?: return
        r.seq++
        r.messages += RoomMessage(r.seq, from, data)
    }
}

// ---- response shapes ----

@Serializable
data class CallOut(val id: String, val kind: String, val status: String, val peer: ChatPeerOut, val mine: Boolean)

@Serializable
data class CallActiveOut(val call: CallOut?)

@Serializable
data class CallCredentialsOut(val call: CallOut, val url: String, val token: String, val identity: String)

@Serializable
data class GroupCallParticipantOut(
    val user: ChatPeerOut,
    val role: String,
    val state: String,
    @SerialName("hand_raised") val handRaised: Boolean,
    @SerialName("joined_at") val joinedAt: String?,
)

@Serializable
data class GroupCallJoinOut(
    val call: CallOut,
    val status: String,
    val url: String?,
    val token: String?,
    val identity: String?,
    @SerialName("my_role") val myRole: String,
    val participants: List<GroupCallParticipantOut>,
    @SerialName("max_participants") val maxParticipants: Int = GROUP_CALL_MAX,
    @SerialName("requires_approval") val requiresApproval: Boolean = true,
)

@Serializable
data class RoomMemberOut(val identity: String, val name: String, val sid: String, val microphone: Boolean, val camera: Boolean)

@Serializable
data class RoomMessageOut(val seq: Long, val from: String?, val data: String)

@Serializable
data class RoomStateOut(
    val connected: Boolean,
    val identity: String? = null,
    val name: String? = null,
    val sid: String? = null,
    val seq: Long = 0,
    val me: RoomMemberOut? = null,
    val participants: List<RoomMemberOut> = emptyList(),
    val messages: List<RoomMessageOut> = emptyList(),
)

@Serializable
data class CallConfigOut(val enabled: Boolean, val provider: String, val url: String)

const val GROUP_CALL_MAX = 25

fun roomUrl(base: String) = "$base/rtc"

// ---- rules ----

private fun StandInState.callOut(c: Call, viewerId: String, base: String): CallOut {
    val peer = if (c.group) {
        val conv = chat.conversations[c.conversationId]
        ChatPeerOut(c.conversationId, conv?.title ?: "Grupo")
    } else {
        chat.peerOf(viewerId, if (viewerId == c.callerId) c.calleeId!! else c.callerId, base)
    }
    return CallOut(c.id, c.kind, c.status, peer, c.callerId == viewerId)
}

private fun StandInState.credentials(c: Call, userId: String, base: String) =
    CallCredentialsOut(callOut(c, userId, base), roomUrl(base), calls.roomToken(c.room, userId), userId)

/** The 1:1 call [id] that [userId] is in; 404 otherwise. */
private fun StandInState.directCall(id: String?, userId: String): Call {
    val c = calls.calls[id]
    if (c == null || c.group || (c.callerId != userId && c.calleeId != userId))
        fail(HttpStatusCode.NotFound, "CALL_NOT_FOUND", "No encontramos esa llamada.")
    return c
}

private fun StandInState.groupCall(id: String?, userId: String): Call {
    val c = calls.calls[id]
    if (c == null || !c.group) fail(HttpStatusCode.NotFound, "CALL_NOT_FOUND", "No encontramos esa llamada.")
    chat.conversation(c.conversationId, userId)
    return c
}

private fun StandInState.requireModerator(c: Call, userId: String) {
    if (c.participants[userId]?.role !in setOf("host", "moderator"))
        fail(HttpStatusCode.Forbidden, "FORBIDDEN", "Solo quien modera la llamada puede hacerlo.")
}

private fun StandInState.endCall(c: Call, status: String) {
    c.status = status
    calls.closeRoom(c.room)
    if (c.group) {
        chat.conversations[c.conversationId]?.let { conv ->
            conv.members.keys.forEach { id -> chat.pushEvent(listOf(id), ChatEventOut("call_ended", call = callJson(c, id))) }
        }
    }
}

private fun StandInState.callJson(c: Call, viewerId: String) =
    StandInJson.encodeToJsonElement(CallOut.serializer(), callOut(c, viewerId, ""))

private fun StandInState.groupJoinOut(c: Call, userId: String, base: String): GroupCallJoinOut {
    val me = c.participants[userId]
    val admitted = me?.state == "admitted" && c.status == "active"
    val token = if (admitted) calls.roomToken(c.room, userId) else null
    return GroupCallJoinOut(
        call = callOut(c, userId, base),
        status = me?.state ?: "none",
        url = if (admitted) roomUrl(base) else null,
        token = token,
        identity = if (admitted) userId else null,
        myRole = me?.role ?: "member",
        participants = c.participants.values.filter { it.state == "admitted" || it.state == "waiting" }.map {
            GroupCallParticipantOut(chat.peerOf(userId, it.userId, base), it.role, it.state, it.handRaised, it.joinedAt)
        },
    )
}

/** [userId] joins group call [c]: the host and anyone who was admitted before get in, others wait. */
private fun StandInState.joinGroup(c: Call, userId: String) {
    val p = c.participants[userId]
    when (p?.state) {
        null -> c.participants[userId] = CallParticipant(userId, "member", "waiting")
        "left" -> p.state = "admitted"
        "rejected" -> fail(HttpStatusCode.Forbidden, "GROUP_CALL_REJECTED", "El host no te admitió.")
        "removed" -> fail(HttpStatusCode.Forbidden, "GROUP_CALL_REMOVED", "Te retiraron de la llamada.")
    }
}

private fun StandInState.roomState(grant: RoomGrant?, after: Long): RoomStateOut {
    val room = grant?.let { calls.rooms[it.room] }
    val me = room?.members?.get(grant.identity)
    if (room == null || !room.open || calls.liveChecks[room.name]?.invoke() == false || me == null) {
        return RoomStateOut(connected = false)
    }
    fun out(m: RoomMember) = RoomMemberOut(m.identity, m.name, m.sid, m.microphone, m.camera)
    return RoomStateOut(
        connected = true,
        identity = me.identity,
        name = me.name,
        sid = me.sid,
        seq = room.seq,
        me = out(me),
        participants = room.members.values.filter { it !== me }.map(::out),
        messages = room.messages.filter { it.seq > after }.map { RoomMessageOut(it.seq, it.from, it.data) },
    )
}

// ---- routes ----

fun Route.callRoutes(state: StandInState) {
    val calls = state.calls

    get("/v1/calls/config") {
        call.respond(CallConfigOut(enabled = true, provider = "livekit", url = roomUrl(call.publicBase())))
    }

    get("/v1/calls/active") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            calls.calls.values.lastOrNull {
                !it.group && (it.callerId == me || it.calleeId == me) && it.status in setOf("ringing", "active")
            }?.let { state.callOut(it, me, call.publicBase()) }
        }
        call.respond(CallActiveOut(out))
    }

    get("/v1/calls/history") {
        val me = call.requireAuth(state).user.id
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val out = state.tx {
            calls.calls.values.filter { !it.group && (it.callerId == me || it.calleeId == me) }
                .reversed().take(limit).map { state.callOut(it, me, call.publicBase()) }
        }
        call.respond(out)
    }

    post("/v1/chat/conversations/{id}/calls") {
        val me = call.requireAuth(state).user.id
        val kind = if (call.jsonBody().str("kind") == "video") "video" else "audio"
        val out = state.tx {
            val conv = state.chat.conversation(call.parameters["id"], me)
            val peer = conv.members.keys.firstOrNull { it != me }
            if (conv.kind != "direct" || peer == null)
                badRequest("NOT_DIRECT", "Las llamadas 1 a 1 son solo en chats individuales.")
            if (state.chat.isBlocked(me, peer)) fail(HttpStatusCode.Forbidden, "BLOCKED", "No puedes llamar a esta persona.")
            val busy = calls.calls.values.any {
                !it.group && it.status in setOf("ringing", "active") && setOf(it.callerId, it.calleeId).any { u -> u == me || u == peer }
            }
            if (busy) fail(HttpStatusCode.Conflict, "CALL_BUSY", "Hay otra llamada en curso.")
            val c = Call(state.newId(), kind, conv.id, me, peer, "ringing")
            calls.calls[c.id] = c
            state.credentials(c, me, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/calls/{id}") {
        val me = call.requireAuth(state).user.id
        call.respond(state.tx { state.callOut(state.directCall(call.parameters["id"], me), me, call.publicBase()) })
    }

    post("/v1/calls/{id}/{action}") {
        val me = call.requireAuth(state).user.id
        val action = call.parameters["action"]
        val base = call.publicBase()
        val out: Any = state.tx {
            val c = state.directCall(call.parameters["id"], me)
            when (action) {
                "accept", "reject" -> {
                    if (c.calleeId != me) fail(HttpStatusCode.Forbidden, "FORBIDDEN", "Solo quien recibe la llamada puede contestarla.")
                    if (c.status != "ringing") fail(HttpStatusCode.Conflict, "CALL_NOT_RINGING", "La llamada ya no está sonando.")
                    if (action == "reject") {
                        state.endCall(c, "rejected")
                        state.callOut(c, me, base)
                    } else {
                        c.status = "active"
                        state.credentials(c, me, base)
                    }
                }
                "end" -> {
                    if (c.status in setOf("ringing", "active")) state.endCall(c, if (c.status == "ringing") "missed" else "ended")
                    state.callOut(c, me, base)
                }
                else -> fail(HttpStatusCode.NotFound, "NOT_FOUND", "Recurso no encontrado.")
            }
        }
        if (out is CallCredentialsOut) call.respond(out) else call.respond(out as CallOut)
    }

    // ---- group calls ----

    post("/v1/group-calls") {
        val me = call.requireAuth(state).user.id
        val body = call.jsonBody()
        val kind = if (body.str("kind") == "video") "video" else "audio"
        val out = state.tx {
            val conv = state.chat.group(body.str("conversation_id", "conversationId"), me)
            val running = calls.calls.values.lastOrNull { it.group && it.conversationId == conv.id && it.status == "active" }
            val c = running ?: Call(state.newId(), kind, conv.id, me, null, "active").also {
                it.participants[me] = CallParticipant(me, "host", "admitted")
                calls.calls[it.id] = it
                calls.rooms[it.room] = CallRoom(it.room)
                conv.members.keys.filter { id -> id != me }.forEach { id ->
                    state.chat.pushEvent(listOf(id), ChatEventOut("group_call_started", conversationId = conv.id, call = state.callJson(it, id)))
                }
            }
            state.joinGroup(c, me)
            state.groupJoinOut(c, me, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/group-calls/active") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val conv = state.chat.group(call.request.queryParameters["conversation_id"], me)
            calls.calls.values.lastOrNull { it.group && it.conversationId == conv.id && it.status == "active" }
                ?.let { state.groupJoinOut(it, me, call.publicBase()).copy(url = null, token = null, identity = null) }
        }
        if (out == null) call.respond(HttpStatusCode.NoContent) else call.respond(out)
    }

    post("/v1/group-calls/{id}/join") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val c = state.groupCall(call.parameters["id"], me)
            if (c.status == "active") state.joinGroup(c, me)
            state.groupJoinOut(c, me, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/group-calls/{id}/participants") {
        val me = call.requireAuth(state).user.id
        call.respond(state.tx { state.groupJoinOut(state.groupCall(call.parameters["id"], me), me, call.publicBase()).participants })
    }

    post("/v1/group-calls/{id}/participants/{userId}/{action}") {
        val me = call.requireAuth(state).user.id
        val role = call.jsonBody().str("role")
        state.tx {
            val c = state.groupCall(call.parameters["id"], me)
            state.requireModerator(c, me)
            val target = c.participants[call.parameters["userId"]]
                ?: fail(HttpStatusCode.NotFound, "PARTICIPANT_NOT_FOUND", "Esa persona no está en la llamada.")
            when (call.parameters["action"]) {
                "admit" -> target.state = "admitted"
                "reject" -> target.state = "rejected"
                "role" -> target.role = role?.takeIf { it in setOf("moderator", "member") }
                    ?: badRequest("INVALID_ROLE", "Rol no válido.")
                "mute" -> {
                    // Only the stored microphone flag is cleared and a "mute:<identity>" data
                    // message is queued, so the client has to act on it. A LiveKit server-side
                    // mute acts on the published track itself.
                    calls.rooms[c.room]?.members?.get(target.userId)?.microphone = false
                    calls.send(c.room, me, "mute:${target.userId}")
                }
                "remove" -> {
                    if (target.role == "host") badRequest("CANNOT_REMOVE_HOST", "No puedes retirar al anfitrión.")
                    target.state = "removed"
                    // The kick is a "kick:<identity>" data message followed by dropping the member
                    // and its grants. A LiveKit server-side removal disconnects the participant
                    // directly.
                    calls.send(c.room, me, "kick:${target.userId}")
                    calls.removeFromRoom(c.room, target.userId)
                }
                else -> fail(HttpStatusCode.NotFound, "NOT_FOUND", "Recurso no encontrado.")
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/v1/group-calls/{id}/{action}") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val c = state.groupCall(call.parameters["id"], me)
            val mine = c.participants[me]
            when (call.parameters["action"]) {
                "hand" -> mine?.let { it.handRaised = !it.handRaised }
                "mute-all" -> {
                    state.requireModerator(c, me)
                    c.participants.values.filter { it.userId != me && it.state == "admitted" }.forEach {
                        calls.rooms[c.room]?.members?.get(it.userId)?.microphone = false
                        calls.send(c.room, me, "mute:${it.userId}")
                    }
                }
                "leave" -> {
                    if (mine?.state == "admitted") mine.state = "left" else c.participants.remove(me)
                    calls.removeFromRoom(c.room, me)
                    if (c.participants.values.none { it.state == "admitted" }) state.endCall(c, "ended")
                }
                "end" -> {
                    if (mine?.role != "host") fail(HttpStatusCode.Forbidden, "FORBIDDEN", "Solo el anfitrión puede terminar la llamada.")
                    state.endCall(c, "ended")
                }
                else -> fail(HttpStatusCode.NotFound, "NOT_FOUND", "Recurso no encontrado.")
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // ---- the live class's join token (the class-session model is the schools area's) ----

    // The course's teacher, an owner, or whoever opened the class goes in; a student or a guardian waits until the
    // teacher admits them (the waiting room), then gets the room's url and token.
    post("/v1/class-sessions/{id}/join") {
        val me = call.requireAuth(state).user.id
        val base = call.publicBase()
        val out = state.tx {
            val session = state.schools.classSessions[call.parameters["id"]]
                ?: fail(HttpStatusCode.NotFound, "SESSION_NOT_FOUND", "Esa clase no existe.")
            val (course, role) = state.courseFor(me, session.courseId)
            if (session.status != "live") fail(HttpStatusCode.Gone, "SESSION_ENDED", "La clase ya terminó.")
            val now = System.currentTimeMillis()
            val teaches = role == "owner" || role == "teacher" || course.teacherUserId == me
            val p = session.participants.getOrPut(me) {
                if (teaches) ClassParticipant(me, "teacher", "admitted", now, now) else ClassParticipant(me, "student", "waiting", now)
            }
            if (p.state == "rejected") fail(HttpStatusCode.Forbidden, "CLASS_REJECTED", "El profesor no te admitió en la clase.")
            val admitted = p.state == "admitted"
            val token = if (admitted) {
                calls.liveChecks[session.roomName] = { session.status == "live" }
                calls.roomToken(session.roomName, me)
            } else {
                null
            }
            val status = if (p.role == "host") "host" else p.state
            ClassSessionJoinOut(state.classSessionOut(session), status, token?.let { roomUrl(base) }, token, p.role, true)
        }
        call.respond(out)
    }

    // ---- room service (the LiveKit stand-in's server side) ----

    fun io.ktor.server.application.ApplicationCall.grant(): RoomGrant? =
        request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.let { calls.grants[it] }

    post("/rtc/join") {
        val body = call.jsonBody()
        val out = state.tx {
            val grant = call.grant() ?: unauthorized("La sala no acepta este token.")
            val room = calls.rooms[grant.room]?.takeIf { it.open }
                ?: fail(HttpStatusCode.Gone, "ROOM_CLOSED", "La sala ya se cerró.")
            val member = room.members.getOrPut(grant.identity) { RoomMember(grant.identity, grant.name, "PA_" + state.newId().take(12)) }
            // Microphone and camera state come straight from the join body. In LiveKit, tracks are
            // published only after the participant has connected.
            member.microphone = body.bool("microphone") ?: false
            member.camera = body.bool("camera") ?: false
            state.roomState(grant, room.seq)
        }
        call.respond(out)
    }

    get("/rtc/state") {
        // Room updates are polled here: the client asks for messages with a `seq` greater than
        // `after`. A LiveKit server pushes participant and data updates over its signalling
        // WebSocket instead.
        val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0
        call.respond(state.tx { state.roomState(call.grant(), after) })
    }

    post("/rtc/tracks") {
        val body = call.jsonBody()
        state.tx {
            val grant = call.grant() ?: unauthorized("La sala no acepta este token.")
            val member = calls.rooms[grant.room]?.members?.get(grant.identity)
                ?: fail(HttpStatusCode.Gone, "NOT_IN_ROOM", "Ya no estás en la sala.")
            body.bool("microphone")?.let { member.microphone = it }
            body.bool("camera")?.let { member.camera = it }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/rtc/leave") {
        state.tx { call.grant()?.let { calls.rooms[it.room]?.members?.remove(it.identity) } }
        call.respond(HttpStatusCode.NoContent)
    }
}
