// Stand-in for the app's backend API (the real server is not available here): chat routes.
// Conversations (list, search, archive, pin, mute, read, typing, empty, delete), direct chats,
// groups (create, read, join by code with pending join requests, invite codes, leave), messages
// (page, send, edit, delete for me or for all, react, forward, report), contacts and aliases,
// contact requests, user search, blocks, presence, devices, app notifications, and the WebSocket
// (GET /v1/chat/ws, Authorization: Bearer <access token>) that pushes ChatEventDto frames.
// The model is ChatState (ChatState.kt). Uploads reuse Media.kt (kind "chat").
package pe.midanex.stubs.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class ChatUserOut(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_url") val avatarUrl: String?,
    @SerialName("phone_verified") val phoneVerified: Boolean,
)

@Serializable
data class ChatSearchHitOut(val conversation: ChatConversationOut, val message: ChatMessageOut)

@Serializable
data class ChatSearchOut(val conversations: List<ChatConversationOut>, val messages: List<ChatSearchHitOut>)

@Serializable
data class ChatRequestsOut(val incoming: List<ChatRequestOut>, val outgoing: List<ChatRequestOut>)

@Serializable
data class RequestCountOut(val incoming: Int)

@Serializable
data class GroupInviteOut(val id: String, val code: String, @SerialName("expires_at") val expiresAt: String, @SerialName("max_uses") val maxUses: Int)

@Serializable
data class JoinGroupResultOut(
    val status: String,
    val group: ChatConversationOut? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
)

@Serializable
data class ChatPresenceOut(val online: Boolean, @SerialName("last_seen_at") val lastSeenAt: String?)

private const val MAX_TEXT = 4000
private const val MAX_TITLE = 80
private val messageKinds = setOf("text", "image", "video", "audio", "document", "location", "contact")
private val mediaMessageKinds = setOf("image", "video", "audio", "document")
private const val INVITE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private val codeRandom = java.security.SecureRandom()

private fun ChatState.requestOut(r: ContactRequest, viewerId: String, base: String): ChatRequestOut {
    val incoming = r.toId == viewerId
    return ChatRequestOut(r.id, peerOf(viewerId, if (incoming) r.fromId else r.toId, base),
        if (incoming) "incoming" else "outgoing", r.status, r.createdAt)
}

private fun ChatState.contactOut(ownerId: String, userId: String, base: String): ChatContactOut =
    ChatContactOut(userId, nameOf(userId), contacts[ownerId]?.get(userId), avatarOf(userId, base))

private fun ChatState.requireMessage(id: String?, userId: String): Pair<ChatConversation, ChatMessage> {
    for (conv in conversations.values) {
        val m = conv.messages.firstOrNull { it.id == id } ?: continue
        val me = conv.members[userId]
        if (me != null && visibleTo(m, me)) return conv to m
    }
    fail(HttpStatusCode.NotFound, "MESSAGE_NOT_FOUND", "No encontramos ese mensaje.")
}

private fun ChatState.requireNotBlocked(conv: ChatConversation, userId: String) {
    if (conv.kind == "direct" && conv.members.keys.any { it != userId && isBlocked(userId, it) })
        fail(HttpStatusCode.Forbidden, "BLOCKED", "No puedes escribir en esta conversación: hay un bloqueo.")
}

fun Route.chatRoutes(state: StandInState) {
    val chat = state.chat

    // ---- conversations ----

    get("/v1/chat/conversations") {
        val me = call.requireAuth(state).user.id
        val archived = call.request.queryParameters["archived"] == "true"
        val out = state.tx {
            chat.conversations.values.filter { c ->
                c.members[me]?.let { !it.hidden && it.archived == archived } == true
            }.map { chat.conversationOut(it, me, call.publicBase()) }
                .sortedWith(compareByDescending<ChatConversationOut> { it.pinned }.thenByDescending { it.lastMessageAt })
        }
        call.respond(out)
    }

    get("/v1/chat/search") {
        val me = call.requireAuth(state).user.id
        val q = call.request.queryParameters["q"]?.trim().orEmpty().lowercase()
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val out = state.tx {
            val mine = chat.conversations.values.filter { c -> c.members[me]?.hidden == false }
            val base = call.publicBase()
            if (q.length < 2) return@tx ChatSearchOut(emptyList(), emptyList())
            val convs = mine.map { chat.conversationOut(it, me, base) }
                .filter { c -> listOfNotNull(c.title, c.peer.displayName, c.peer.alias).any { q in it.lowercase() } }
            val hits = mine.flatMap { c ->
                val member = c.members.getValue(me)
                c.messages.filter { it.kind == "text" && chat.visibleTo(it, member) && q in it.body.lowercase() }
                    .map { c to it }
            }.sortedByDescending { it.second.createdAt }.take(limit)
                .map { (c, m) -> ChatSearchHitOut(chat.conversationOut(c, me, base), chat.messageOut(m, me, base)) }
            ChatSearchOut(convs.take(limit), hits)
        }
        call.respond(out)
    }

    // Body: { peer_user_id }. Opens (or returns) the direct chat with that user.
    post("/v1/chat/conversations") {
        val me = call.requireAuth(state).user.id
        val peer = call.jsonBody().str("peer_user_id", "peerUserId")
        val out = state.tx {
            val other = chat.requireUser(peer)
            if (other.id == me) badRequest("INVALID_PEER", "No puedes abrir un chat contigo.")
            if (chat.isBlocked(me, other.id)) fail(HttpStatusCode.Forbidden, "BLOCKED", "No puedes escribir a este usuario.")
            val conv = chat.openDirect(me, other.id)
            conv.members.getValue(me).hidden = false
            chat.conversationOut(conv, me, call.publicBase())
        }
        call.respond(out)
    }

    patch("/v1/chat/conversations/{id}/archive") {
        val me = call.requireAuth(state).user.id
        val archived = call.jsonBody().bool("archived") ?: badRequest("MISSING_ARCHIVED", "Falta archived.")
        state.tx { chat.conversation(call.parameters["id"], me).members.getValue(me).archived = archived }
        call.respond(HttpStatusCode.NoContent)
    }

    patch("/v1/chat/conversations/{id}/pin") {
        val me = call.requireAuth(state).user.id
        val pinned = call.jsonBody().bool("pinned") ?: badRequest("MISSING_PINNED", "Falta pinned.")
        state.tx { chat.conversation(call.parameters["id"], me).members.getValue(me).pinned = pinned }
        call.respond(HttpStatusCode.NoContent)
    }

    patch("/v1/chat/conversations/{id}/mute") {
        val me = call.requireAuth(state).user.id
        val muted = call.jsonBody().bool("muted") ?: badRequest("MISSING_MUTED", "Falta muted.")
        state.tx { chat.conversation(call.parameters["id"], me).members.getValue(me).muted = muted }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/v1/chat/conversations/{id}/read") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val conv = chat.conversation(call.parameters["id"], me)
            val member = conv.members.getValue(me)
            val last = conv.messages.lastOrNull()?.createdAt
            if (last != null && (member.lastReadAt == null || member.lastReadAt!! < last)) {
                member.lastReadAt = last
                chat.pushToMembers(conv, ChatEventOut("read", conversationId = conv.id, userId = me, at = last), except = me)
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/v1/chat/conversations/{id}/typing") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val conv = chat.conversation(call.parameters["id"], me)
            chat.pushToMembers(conv, ChatEventOut("typing", conversationId = conv.id, userId = me, typing = true), except = me)
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Empties the chat for the caller only.
    delete("/v1/chat/conversations/{id}/messages") {
        val me = call.requireAuth(state).user.id
        state.tx { chat.conversation(call.parameters["id"], me).members.getValue(me).clearedAt = chat.stamp() }
        call.respond(HttpStatusCode.NoContent)
    }

    // A direct chat is emptied and hidden for the caller until a new message comes; a group is left.
    delete("/v1/chat/conversations/{id}") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val conv = chat.conversation(call.parameters["id"], me)
            if (conv.kind == "group") leaveGroup(chat, conv, me, call.publicBase())
            else conv.members.getValue(me).apply { clearedAt = chat.stamp(); hidden = true }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // ---- messages ----

    get("/v1/chat/conversations/{id}/messages") {
        val me = call.requireAuth(state).user.id
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val before = call.request.queryParameters["before"]
        val out = state.tx {
            val conv = chat.conversation(call.parameters["id"], me)
            val member = conv.members.getValue(me)
            val page = conv.messages.filter { chat.visibleTo(it, member) && (before == null || it.createdAt < before) }.takeLast(limit)
            page.forEach { it.deliveredTo += me }
            page.map { chat.messageOut(it, me, call.publicBase()) }
        }
        call.respond(out)
    }

    // Body: client_msg_id, body, kind, media_key, media_width, media_height, media_duration_ms,
    // reply_to_id. A repeated client_msg_id returns the message already sent.
    post("/v1/chat/conversations/{id}/messages") {
        val me = call.requireAuth(state).user.id
        val b = call.jsonBody()
        val kind = b.str("kind")?.trim()?.lowercase() ?: "text"
        if (kind !in messageKinds) badRequest("INVALID_KIND", "Tipo de mensaje no válido: $kind.")
        val body = b.str("body")?.trim().orEmpty()
        if (kind == "text" && body.isEmpty()) badRequest("EMPTY_MESSAGE", "El mensaje está vacío.")
        if (body.length > MAX_TEXT) badRequest("MESSAGE_TOO_LONG", "El mensaje es demasiado largo (máximo $MAX_TEXT caracteres).")
        val clientMsgId = b.str("client_msg_id", "clientMsgId")?.trim()?.ifEmpty { null } ?: state.newId()
        val mediaKey = b.str("media_key", "mediaKey")?.trim()?.ifEmpty { null }
        if (kind in mediaMessageKinds && mediaKey == null) badRequest("MISSING_MEDIA", "Falta el archivo del mensaje (media_key).")
        val out = state.tx {
            val conv = chat.conversation(call.parameters["id"], me)
            chat.requireNotBlocked(conv, me)
            val member = conv.members.getValue(me)
            val again = conv.messages.firstOrNull { it.senderId == me && it.clientMsgId == clientMsgId }
            val m = again ?: run {
                if (mediaKey != null) {
                    val media = state.ownedUpload(mediaKey, me)
                    if (kind == "image" && !media.contentType.startsWith("image/"))
                        badRequest("INVALID_MEDIA", "El archivo no es una imagen.")
                }
                val replyTo = b.str("reply_to_id", "replyToId")?.takeIf { id -> conv.messages.any { it.id == id && chat.visibleTo(it, member) } }
                chat.post(conv, me, body, kind, clientMsgId, mediaKey, b.long("media_width")?.toInt(),
                    b.long("media_height")?.toInt(), b.long("media_duration_ms")?.toInt(), replyTo, call.publicBase())
            }
            chat.messageOut(m, me, call.publicBase())
        }
        call.respond(out)
    }

    // Body: { body }. Only the sender edits, and only a text.
    patch("/v1/chat/messages/{id}") {
        val me = call.requireAuth(state).user.id
        val body = call.jsonBody().str("body")?.trim().orEmpty()
        if (body.isEmpty()) badRequest("EMPTY_MESSAGE", "El mensaje está vacío.")
        if (body.length > MAX_TEXT) badRequest("MESSAGE_TOO_LONG", "El mensaje es demasiado largo (máximo $MAX_TEXT caracteres).")
        val out = state.tx {
            val (conv, m) = chat.requireMessage(call.parameters["id"], me)
            if (m.senderId != me) fail(HttpStatusCode.Forbidden, "NOT_SENDER", "Solo puedes editar tus mensajes.")
            if (m.kind != "text") badRequest("NOT_EDITABLE", "Solo se editan mensajes de texto.")
            m.body = body
            m.editedAt = chat.stamp()
            chat.pushMessage(conv, m, "message_edited", call.publicBase())
            chat.messageOut(m, me, call.publicBase())
        }
        call.respond(out)
    }

    // ?scope=me hides it for the caller; ?scope=all (sender, or a group's owner or admin) removes it for everyone.
    delete("/v1/chat/messages/{id}") {
        val me = call.requireAuth(state).user.id
        val scope = call.request.queryParameters["scope"] ?: "me"
        if (scope != "me" && scope != "all") badRequest("INVALID_SCOPE", "scope debe ser me o all.")
        state.tx {
            val (conv, m) = chat.requireMessage(call.parameters["id"], me)
            val event = ChatEventOut("message_deleted", conversationId = conv.id, messageId = m.id, scope = scope)
            if (scope == "me") {
                m.hiddenFor += me
                chat.pushEvent(listOf(me), event)
            } else {
                if (m.senderId != me && conv.members[me]?.role !in setOf("owner", "admin"))
                    fail(HttpStatusCode.Forbidden, "NOT_SENDER", "Solo puedes borrar para todos tus mensajes.")
                conv.messages.remove(m)
                chat.pushToMembers(conv, event)
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Body: { emoji }. The same emoji again takes the reaction back. Answers the message's reactions.
    post("/v1/chat/messages/{id}/reactions") {
        val me = call.requireAuth(state).user.id
        val emoji = call.jsonBody().str("emoji")?.trim()?.ifEmpty { null } ?: badRequest("MISSING_EMOJI", "Falta el emoji.")
        val out = state.tx {
            val (conv, m) = chat.requireMessage(call.parameters["id"], me)
            val removed = !m.reactions.add(me to emoji)
            if (removed) m.reactions.remove(me to emoji)
            chat.pushToMembers(conv, ChatEventOut("message_reaction", conversationId = conv.id, messageId = m.id,
                userId = me, emoji = emoji, removed = removed))
            m.reactions.map { (u, e) -> ChatReactionOut(u, e, chat.nameOf(u)) }
        }
        call.respond(out)
    }

    // Body: { reason }.
    post("/v1/chat/messages/{id}/report") {
        val me = call.requireAuth(state).user.id
        val reason = call.jsonBody().str("reason")?.trim()?.ifEmpty { null } ?: badRequest("MISSING_REASON", "Indica el motivo.")
        state.tx {
            val (_, m) = chat.requireMessage(call.parameters["id"], me)
            chat.reports += MessageReport(m.id, me, reason, chat.stamp())
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Body: { target_conversation_id }. Sends a copy from the caller.
    post("/v1/chat/messages/{id}/forward") {
        val me = call.requireAuth(state).user.id
        val target = call.jsonBody().str("target_conversation_id", "targetConversationId")
        val out = state.tx {
            val (_, m) = chat.requireMessage(call.parameters["id"], me)
            val conv = chat.conversation(target, me)
            chat.requireNotBlocked(conv, me)
            val copy = chat.post(conv, me, m.body, m.kind, mediaKey = m.mediaKey, mediaWidth = m.mediaWidth,
                mediaHeight = m.mediaHeight, mediaDurationMs = m.mediaDurationMs, base = call.publicBase())
            chat.messageOut(copy, me, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/chat/presence/{userId}") {
        call.requireAuth(state)
        val out = state.tx {
            val user = chat.requireUser(call.parameters["userId"])
            ChatPresenceOut(chat.online(user.id), state.sessions.values.filter { it.userId == user.id }.maxOfOrNull { it.lastSeenAt })
        }
        call.respond(out)
    }

    // ---- groups ----

    // Body: title, member_ids, description.
    post("/v1/chat/groups") {
        val me = call.requireAuth(state).user.id
        val b = call.jsonBody()
        val title = b.str("title")?.trim().orEmpty()
        if (title.isEmpty()) badRequest("MISSING_TITLE", "Ponle un nombre al grupo.")
        if (title.length > MAX_TITLE) badRequest("TITLE_TOO_LONG", "El nombre es demasiado largo (máximo $MAX_TITLE caracteres).")
        val ids = (b["member_ids"] as? JsonArray ?: b["memberIds"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val out = state.tx {
            ids.forEach { chat.requireUser(it) }
            val conv = chat.createGroup(me, title, ids, b.str("description")?.trim()?.ifEmpty { null })
            chat.conversationOut(conv, me, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/chat/groups/{id}") {
        val me = call.requireAuth(state).user.id
        call.respond(state.tx { chat.conversationOut(chat.group(call.parameters["id"], me), me, call.publicBase()) })
    }

    // Body: expires_in_hours (168), max_uses (25). Owners and admins make invite codes.
    post("/v1/chat/groups/{id}/invites") {
        val me = call.requireAuth(state).user.id
        val b = call.jsonBody()
        val hours = b.long("expires_in_hours")?.coerceIn(1, 24 * 30) ?: 168
        val maxUses = b.long("max_uses")?.toInt()?.coerceIn(1, 1000) ?: 25
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner", "admin")
            var code: String
            do {
                code = (1..10).map { INVITE_ALPHABET[codeRandom.nextInt(INVITE_ALPHABET.length)] }.joinToString("")
            } while (chat.invites.values.any { it.code == code })
            val invite = GroupInvite(state.newId(), conv.id, code, me, System.currentTimeMillis() + hours * 3_600_000, maxUses)
            chat.invites[invite.id] = invite
            GroupInviteOut(invite.id, invite.code, isoAt(invite.expiresAt), invite.maxUses)
        }
        call.respond(out)
    }

    // Body: { code }. A contact of the group's owner or an admin joins at once; anyone else leaves a
    // join request for them to answer.
    post("/v1/chat/groups/join") {
        val me = call.requireAuth(state).user.id
        val code = call.jsonBody().str("code")?.trim()?.uppercase().orEmpty()
        if (code.length < 8) badRequest("INVALID_CODE", "El código debe tener al menos 8 caracteres.")
        val out = state.tx {
            val invite = chat.invites.values.firstOrNull { it.code == code }
            val conv = invite?.let { chat.conversations[it.conversationId] }
            if (invite == null || conv == null || invite.revoked || invite.expiresAt <= System.currentTimeMillis() || invite.uses >= invite.maxUses)
                fail(HttpStatusCode.NotFound, "INVALID_CODE", "El código no es válido o ya venció.")
            val base = call.publicBase()
            if (me in conv.members) return@tx JoinGroupResultOut("joined", chat.conversationOut(conv, me, base), conversationId = conv.id)
            val managers = conv.members.values.filter { it.role == "owner" || it.role == "admin" }.map { it.userId }
            if (managers.any { chat.areContacts(it, me) }) {
                invite.uses++
                chat.addMember(conv, me)
                chat.systemMessage(conv, me, "${chat.nameOf(me)} se unió al grupo", base)
                chat.pushToMembers(conv, ChatEventOut("participant_added", conversationId = conv.id, userId = me))
                JoinGroupResultOut("joined", chat.conversationOut(conv, me, base), conversationId = conv.id)
            } else {
                val request = chat.joinRequests.values.firstOrNull { it.conversationId == conv.id && it.userId == me && it.status == "pending" }
                    ?: GroupJoinRequest(state.newId(), conv.id, me, chat.stamp()).also {
                        chat.joinRequests[it.id] = it
                        managers.forEach { m ->
                            chat.notify(m, "group_join_request", "Solicitud para entrar",
                                "${chat.nameOf(me)} quiere entrar a ${conv.title ?: "tu grupo"}")
                        }
                    }
                JoinGroupResultOut("pending", requestId = request.id, conversationId = conv.id)
            }
        }
        call.respond(out)
    }

    post("/v1/chat/groups/{id}/leave") {
        val me = call.requireAuth(state).user.id
        state.tx { leaveGroup(chat, chat.group(call.parameters["id"], me), me, call.publicBase()) }
        call.respond(HttpStatusCode.NoContent)
    }

    // ---- users, contacts, requests, blocks ----

    get("/v1/chat/users") {
        val me = call.requireAuth(state).user.id
        val q = call.request.queryParameters["q"]?.trim()?.lowercase().orEmpty()
        val out = state.tx {
            if (q.isEmpty()) return@tx emptyList()
            state.users.values.filter { u ->
                u.id != me && !chat.isBlocked(me, u.id) &&
                    listOfNotNull(displayNameOf(u), u.email, u.phoneE164).any { q in it.lowercase() }
            }.take(20).map { ChatUserOut(it.id, chat.nameOf(it.id), chat.avatarOf(it.id, call.publicBase()), it.phoneVerified) }
        }
        call.respond(out)
    }

    get("/v1/chat/contacts") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            chat.contactsOf(me).map { chat.contactOut(me, it, call.publicBase()) }.sortedBy { (it.alias ?: it.displayName).lowercase() }
        }
        call.respond(out)
    }

    // Body: { alias } (null or empty clears it).
    patch("/v1/chat/contacts/{contactId}") {
        val me = call.requireAuth(state).user.id
        val alias = call.jsonBody().str("alias")?.trim()?.ifEmpty { null }
        if (alias != null && alias.length > 40) badRequest("ALIAS_TOO_LONG", "El alias es demasiado largo (máximo 40 caracteres).")
        val out = state.tx {
            val id = call.parameters["contactId"] ?: ""
            val mine = chat.contacts[me]
            if (mine == null || id !in mine) fail(HttpStatusCode.NotFound, "CONTACT_NOT_FOUND", "Esa persona no está en tus contactos.")
            mine[id] = alias
            chat.contactOut(me, id, call.publicBase())
        }
        call.respond(out)
    }

    delete("/v1/chat/contacts/{userId}") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val other = call.parameters["userId"] ?: ""
            chat.contacts[me]?.remove(other)
            chat.contacts[other]?.remove(me)
        }
        call.respond(HttpStatusCode.NoContent)
    }

    get("/v1/chat/contacts/requests") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val pending = chat.requests.values.filter { it.status == "pending" }
            val base = call.publicBase()
            ChatRequestsOut(pending.filter { it.toId == me }.map { chat.requestOut(it, me, base) },
                pending.filter { it.fromId == me }.map { chat.requestOut(it, me, base) })
        }
        call.respond(out)
    }

    get("/v1/chat/contacts/requests/count") {
        val me = call.requireAuth(state).user.id
        call.respond(state.tx { RequestCountOut(chat.requests.values.count { it.toId == me && it.status == "pending" }) })
    }

    // Body: { target_user_id }. A request the target already sent the caller is accepted instead.
    post("/v1/chat/contacts/requests") {
        val me = call.requireAuth(state).user.id
        val target = call.jsonBody().str("target_user_id", "targetUserId")
        val out = state.tx {
            val other = chat.requireUser(target)
            if (other.id == me) badRequest("INVALID_TARGET", "No puedes enviarte una solicitud.")
            if (chat.isBlocked(me, other.id)) fail(HttpStatusCode.Forbidden, "BLOCKED", "No puedes enviar una solicitud a este usuario.")
            if (chat.areContacts(me, other.id)) fail(HttpStatusCode.Conflict, "ALREADY_CONTACT", "Ya es tu contacto.")
            val base = call.publicBase()
            val reverse = chat.requests.values.firstOrNull { it.fromId == other.id && it.toId == me && it.status == "pending" }
            if (reverse != null) {
                reverse.status = "accepted"
                chat.addContact(me, other.id)
                chat.notify(other.id, "contact_accepted", "Solicitud aceptada", "${chat.nameOf(me)} aceptó tu solicitud de contacto")
                return@tx chat.requestOut(reverse, me, base)
            }
            val existing = chat.requests.values.firstOrNull { it.fromId == me && it.toId == other.id && it.status == "pending" }
            val request = existing ?: ContactRequest(state.newId(), me, other.id, chat.stamp()).also {
                chat.requests[it.id] = it
                chat.notify(other.id, "contact_request", "Nueva solicitud", "${chat.nameOf(me)} quiere ser tu contacto")
            }
            chat.requestOut(request, me, base)
        }
        call.respond(out)
    }

    post("/v1/chat/contacts/requests/{id}/accept") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val r = pendingRequest(chat, call.parameters["id"]) { it.toId == me }
            r.status = "accepted"
            chat.addContact(me, r.fromId)
            chat.notify(r.fromId, "contact_accepted", "Solicitud aceptada", "${chat.nameOf(me)} aceptó tu solicitud de contacto")
            chat.contactOut(me, r.fromId, call.publicBase())
        }
        call.respond(out)
    }

    post("/v1/chat/contacts/requests/{id}/reject") {
        val me = call.requireAuth(state).user.id
        state.tx { pendingRequest(chat, call.parameters["id"]) { it.toId == me }.status = "rejected" }
        call.respond(HttpStatusCode.NoContent)
    }

    delete("/v1/chat/contacts/requests/{id}") {
        val me = call.requireAuth(state).user.id
        state.tx { pendingRequest(chat, call.parameters["id"]) { it.fromId == me }.status = "cancelled" }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/v1/chat/users/{userId}/block") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val other = chat.requireUser(call.parameters["userId"])
            if (other.id == me) badRequest("INVALID_TARGET", "No puedes bloquearte.")
            chat.blocks += me to other.id
        }
        call.respond(HttpStatusCode.NoContent)
    }

    delete("/v1/chat/users/{userId}/block") {
        val me = call.requireAuth(state).user.id
        state.tx { chat.blocks -= me to (call.parameters["userId"] ?: "") }
        call.respond(HttpStatusCode.NoContent)
    }

    // ---- devices and notifications ----

    post("/v1/chat/devices") {
        call.requireAuth(state)
        call.respond(HttpStatusCode.NoContent)
    }

    delete("/v1/chat/devices") {
        call.requireAuth(state)
        call.respond(HttpStatusCode.NoContent)
    }

    get("/v1/chat/notifications") {
        val me = call.requireAuth(state).user.id
        val unreadOnly = call.request.queryParameters["unread"] == "true"
        val out = state.tx {
            chat.notifications.filter { it.userId == me && (!unreadOnly || !it.read) }
                .map { AppNotificationOut(it.id, it.kind, it.title, it.body, it.read, it.createdAt) }
        }
        call.respond(out)
    }

    post("/v1/chat/notifications/read-all") {
        val me = call.requireAuth(state).user.id
        state.tx { chat.notifications.filter { it.userId == me }.forEach { it.read = true } }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/v1/chat/notifications/{id}/read") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val n = chat.notifications.firstOrNull { it.id == call.parameters["id"] && it.userId == me }
                ?: fail(HttpStatusCode.NotFound, "NOTIFICATION_NOT_FOUND", "No encontramos esa notificación.")
            n.read = true
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // ---- WebSocket ----

    webSocket("/v1/chat/ws") {
        val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim().orEmpty()
        val user = state.tx { state.authenticate(token) }?.user
        if (user == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "UNAUTHORIZED"))
            return@webSocket
        }
        val outgoing = Channel<String>(Channel.UNLIMITED)
        state.tx { chat.sockets.getOrPut(user.id) { mutableSetOf() } += outgoing }
        val reader = launch {
            try {
                for (frame in incoming) { /* the client sends nothing */ }
            } finally {
                outgoing.close()
            }
        }
        try {
            for (text in outgoing) send(Frame.Text(text))
        } finally {
            state.tx {
                chat.sockets[user.id]?.remove(outgoing)
                if (chat.sockets[user.id].isNullOrEmpty()) chat.sockets.remove(user.id)
            }
            reader.cancel()
        }
    }
}

private fun pendingRequest(chat: ChatState, id: String?, mine: (ContactRequest) -> Boolean): ContactRequest {
    val r = chat.requests[id]
    if (r == null || !mine(r) || r.status != "pending")
        fail(HttpStatusCode.NotFound, "REQUEST_NOT_FOUND", "Esa solicitud ya no está pendiente.")
    return r
}

/** [userId] leaves [conv] (a group): a system message, and a participant_removed event to everyone in it before. */
fun leaveGroup(chat: ChatState, conv: ChatConversation, userId: String, base: String) {
    val before = conv.members.keys.toList()
    chat.systemMessage(conv, userId, "${chat.nameOf(userId)} salió del grupo", base)
    chat.removeMember(conv, userId)
    chat.pushEvent(before, ChatEventOut("participant_removed", conversationId = conv.id, userId = userId))
}
