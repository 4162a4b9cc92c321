// Stand-in for the app's backend API (the real server is not available here): the chat model.
// Conversations (direct and group) with their members and roles, messages, contacts and aliases,
// contact requests, blocks, group invites and join requests, app notifications, and the open
// WebSocket connections that events are pushed to. Everything is guarded by StandInState's lock
// (state.tx { ... }); pushing an event never suspends, so it may run inside tx.
// Other areas extend it from their own files: look members up with conversation()/member(),
// add people with addMember(), post with post()/systemMessage(), and push ChatEventDto frames
// with pushEvent()/pushToMembers().
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

class ChatMember(val userId: String, var role: String, val joinedAt: String) {
    var archived = false
    var pinned = false
    var muted = false
    /** Messages created at or before this are read by the member. */
    var lastReadAt: String? = null
    /** History emptied (or the chat deleted) by the member up to this time. */
    var clearedAt: String? = null
    /** A deleted direct chat stays out of the list until a new message comes. */
    var hidden = false
}

class ChatConversation(
    val id: String,
    /** "direct" or "group". */
    val kind: String,
    var title: String?,
    var description: String?,
    val createdAt: String,
) {
    /** By user id, in joining order. */
    val members = LinkedHashMap<String, ChatMember>()
    /** In creation order (createdAt strictly increasing). */
    val messages = ArrayList<ChatMessage>()
}

class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val clientMsgId: String,
    var body: String,
    val kind: String,
    val createdAt: String,
    val mediaKey: String? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val mediaDurationMs: Int? = null,
    val replyToId: String? = null,
) {
    var editedAt: String? = null
    /** Members who deleted it for themselves. */
    val hiddenFor = HashSet<String>()
    /** (user id, emoji) pairs, in order. */
    val reactions = LinkedHashSet<Pair<String, String>>()
    val deliveredTo = HashSet<String>()
}

class ContactRequest(val id: String, val fromId: String, val toId: String, val createdAt: String) {
    /** "pending", "accepted", "rejected" or "cancelled". */
    var status = "pending"
}

class GroupInvite(
    val id: String,
    val conversationId: String,
    val code: String,
    val createdBy: String,
    val expiresAt: Long,
    val maxUses: Int,
) {
    var uses = 0
    var revoked = false
}

class GroupJoinRequest(val id: String, val conversationId: String, val userId: String, val createdAt: String) {
    /** "pending", "approved" or "rejected". */
    var status = "pending"
}

class AppNotification(val id: String, val userId: String, val kind: String, val title: String, val body: String, val createdAt: String) {
    var read = false
}

class MessageReport(val messageId: String, val userId: String, val reason: String, val createdAt: String)

// ---- response shapes (as the app's DTOs read them) ----

@Serializable
data class ChatPeerOut(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val alias: String? = null,
)

@Serializable
data class ChatGroupMemberOut(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_url") val avatarUrl: String?,
    val role: String,
)

@Serializable
data class ChatConversationOut(
    val id: String,
    val kind: String,
    val peer: ChatPeerOut,
    val title: String?,
    val description: String?,
    @SerialName("member_count") val memberCount: Int,
    val members: List<ChatGroupMemberOut>,
    @SerialName("my_role") val myRole: String?,
    @SerialName("last_message") val lastMessage: String?,
    @SerialName("last_message_at") val lastMessageAt: String?,
    val unread: Int,
    val pinned: Boolean,
    val muted: Boolean,
    val archived: Boolean,
)

@Serializable
data class ChatReactionOut(
    @SerialName("user_id") val userId: String,
    val emoji: String,
    @SerialName("display_name") val displayName: String?,
)

@Serializable
data class ChatMessageOut(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("sender_name") val senderName: String?,
    @SerialName("client_msg_id") val clientMsgId: String,
    val body: String,
    val kind: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("media_url") val mediaUrl: String?,
    @SerialName("media_width") val mediaWidth: Int?,
    @SerialName("media_height") val mediaHeight: Int?,
    @SerialName("media_duration_ms") val mediaDurationMs: Int?,
    @SerialName("reply_to_id") val replyToId: String?,
    val mine: Boolean,
    val read: Boolean,
    val reactions: List<ChatReactionOut>,
    @SerialName("recipient_count") val recipientCount: Int,
    @SerialName("read_count") val readCount: Int,
    @SerialName("delivered_count") val deliveredCount: Int,
    @SerialName("edited_at") val editedAt: String?,
)

/** One WebSocket frame (the app's ChatEventDto). */
@Serializable
data class ChatEventOut(
    val type: String,
    val message: ChatMessageOut? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
    @SerialName("message_id") val messageId: String? = null,
    val scope: String? = null,
    @SerialName("user_id") val userId: String? = null,
    val typing: Boolean? = null,
    val emoji: String? = null,
    val removed: Boolean? = null,
    val at: String? = null,
    val call: JsonElement? = null,
)

@Serializable
data class ChatContactOut(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val alias: String?,
    @SerialName("avatar_url") val avatarUrl: String?,
)

@Serializable
data class ChatRequestOut(
    val id: String,
    val user: ChatPeerOut,
    val direction: String,
    val status: String,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class AppNotificationOut(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val read: Boolean,
    @SerialName("created_at") val createdAt: String,
)

class ChatState(private val state: StandInState) {
    val conversations = LinkedHashMap<String, ChatConversation>()
    /** owner id → (contact id → the owner's alias for them). */
    val contacts = HashMap<String, LinkedHashMap<String, String?>>()
    val requests = LinkedHashMap<String, ContactRequest>()
    /** (blocker, blocked). */
    val blocks = HashSet<Pair<String, String>>()
    val invites = LinkedHashMap<String, GroupInvite>()
    val joinRequests = LinkedHashMap<String, GroupJoinRequest>()
    val notifications = ArrayList<AppNotification>()
    val reports = ArrayList<MessageReport>()
    /** Open WebSocket connections by user id; each channel feeds one connection's outgoing frames. */
    val sockets = HashMap<String, MutableSet<Channel<String>>>()
    private var lastStamp = 0L

    /** Now as ISO text, strictly later than any earlier stamp, so messages keep their order as text. */
    fun stamp(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return isoAt(lastStamp)
    }

    fun nameOf(userId: String): String =
        state.users[userId]?.let { displayNameOf(it) ?: it.email } ?: "Usuario"

    fun avatarOf(userId: String, base: String): String? =
        state.users[userId]?.avatarKey?.takeIf { state.media[it]?.bytes != null }?.let { mediaUrl(base, it) }

    fun peerOf(viewerId: String, userId: String, base: String): ChatPeerOut =
        ChatPeerOut(userId, nameOf(userId), avatarOf(userId, base), contacts[viewerId]?.get(userId))

    fun requireUser(userId: String?): User =
        state.users[userId] ?: fail(HttpStatusCode.NotFound, "USER_NOT_FOUND", "No encontramos a ese usuario.")

    // ---- conversations and members ----

    /** The conversation [id] with [userId] as a member; 404 otherwise. */
    fun conversation(id: String?, userId: String): ChatConversation {
        val conv = conversations[id]
        if (conv == null || userId !in conv.members)
            fail(HttpStatusCode.NotFound, "CONVERSATION_NOT_FOUND", "No encontramos esa conversación.")
        return conv
    }

    /** The group [id] with [userId] as a member; 404 otherwise. */
    fun group(id: String?, userId: String): ChatConversation =
        conversation(id, userId).also {
            if (it.kind != "group") fail(HttpStatusCode.NotFound, "GROUP_NOT_FOUND", "No encontramos ese grupo.")
        }

    fun member(conv: ChatConversation, userId: String): ChatMember =
        conv.members[userId] ?: fail(HttpStatusCode.NotFound, "MEMBER_NOT_FOUND", "Esa persona no está en el grupo.")

    /** 403 unless [userId]'s role in [conv] is one of [roles]. */
    fun requireRole(conv: ChatConversation, userId: String, vararg roles: String) {
        if (conv.members[userId]?.role !in roles)
            fail(HttpStatusCode.Forbidden, "FORBIDDEN", "No tienes permiso para hacer esto en el grupo.")
    }

    fun directBetween(a: String, b: String): ChatConversation? =
        conversations.values.firstOrNull { it.kind == "direct" && it.members.keys == setOf(a, b) }

    fun openDirect(a: String, b: String): ChatConversation = directBetween(a, b) ?: run {
        val now = stamp()
        ChatConversation(state.newId(), "direct", null, null, now).also { conv ->
            conv.members[a] = ChatMember(a, "member", now)
            conv.members[b] = ChatMember(b, "member", now)
            conversations[conv.id] = conv
        }
    }

    fun createGroup(ownerId: String, title: String, memberIds: Collection<String>, description: String?): ChatConversation {
        val now = stamp()
        val conv = ChatConversation(state.newId(), "group", title, description, now)
        conv.members[ownerId] = ChatMember(ownerId, "owner", now)
        memberIds.filter { it != ownerId }.forEach { conv.members[it] = ChatMember(it, "member", now) }
        conversations[conv.id] = conv
        systemMessage(conv, ownerId, "${nameOf(ownerId)} creó el grupo")
        return conv
    }

    fun addMember(conv: ChatConversation, userId: String, role: String = "member"): ChatMember =
        conv.members.getOrPut(userId) { ChatMember(userId, role, stamp()) }

    /** Removes [userId]; an owner who leaves hands the group to the oldest admin, else the oldest member. */
    fun removeMember(conv: ChatConversation, userId: String) {
        val gone = conv.members.remove(userId) ?: return
        if (conv.members.isEmpty()) {
            conversations.remove(conv.id)
            return
        }
        if (gone.role == "owner") {
            (conv.members.values.firstOrNull { it.role == "admin" } ?: conv.members.values.first()).role = "owner"
        }
    }

    fun deleteConversation(conv: ChatConversation) {
        conversations.remove(conv.id)
        invites.values.removeIf { it.conversationId == conv.id }
        joinRequests.values.removeIf { it.conversationId == conv.id }
    }

    // ---- contacts and blocks ----

    fun areContacts(a: String, b: String): Boolean = contacts[a]?.containsKey(b) == true

    fun contactsOf(userId: String): Set<String> = contacts[userId]?.keys ?: emptySet()

    fun addContact(a: String, b: String) {
        contacts.getOrPut(a) { LinkedHashMap() }.putIfAbsent(b, null)
        contacts.getOrPut(b) { LinkedHashMap() }.putIfAbsent(a, null)
    }

    fun isBlocked(a: String, b: String): Boolean = (a to b) in blocks || (b to a) in blocks

    // ---- messages ----

    fun visibleTo(m: ChatMessage, member: ChatMember): Boolean =
        member.userId !in m.hiddenFor && (member.clearedAt == null || m.createdAt > member.clearedAt!!)

    /** Adds a message from [senderId] and pushes it to every member. */
    fun post(
        conv: ChatConversation,
        senderId: String,
        body: String,
        kind: String = "text",
        clientMsgId: String = state.newId(),
        mediaKey: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        mediaDurationMs: Int? = null,
        replyToId: String? = null,
        base: String = "",
    ): ChatMessage {
        val m = ChatMessage(state.newId(), conv.id, senderId, clientMsgId, body, kind, stamp(), mediaKey,
            mediaWidth, mediaHeight, mediaDurationMs, replyToId)
        conv.messages += m
        conv.members.values.forEach { it.hidden = false }
        conv.members[senderId]?.lastReadAt = m.createdAt
        conv.members.keys.filter { it != senderId && sockets[it].orEmpty().isNotEmpty() }.forEach { m.deliveredTo += it }
        pushMessage(conv, m, "message", base)
        return m
    }

    fun systemMessage(conv: ChatConversation, actorId: String, text: String, base: String = ""): ChatMessage =
        post(conv, actorId, text, kind = "system", base = base)

    fun preview(m: ChatMessage): String = when (m.kind) {
        "image" -> "📷 Foto"
        "video" -> "🎬 Video"
        "audio" -> "🎤 Audio"
        "document" -> "📄 ${m.body}"
        "location" -> "📍 Ubicación"
        "contact" -> "👤 Contacto"
        else -> m.body
    }

    fun messageOut(m: ChatMessage, viewerId: String, base: String): ChatMessageOut {
        val conv = conversations[m.conversationId]
        val others = conv?.members?.values?.filter { it.userId != m.senderId }.orEmpty()
        val readers = others.count { r -> r.lastReadAt?.let { it >= m.createdAt } == true }
        val mine = m.senderId == viewerId
        val read = if (mine) others.isNotEmpty() && readers == others.size
            else conv?.members?.get(viewerId)?.lastReadAt?.let { it >= m.createdAt } == true
        return ChatMessageOut(
            id = m.id, conversationId = m.conversationId, senderId = m.senderId, senderName = nameOf(m.senderId),
            clientMsgId = m.clientMsgId, body = m.body, kind = m.kind, createdAt = m.createdAt,
            mediaUrl = m.mediaKey?.let { mediaUrl(base, it) }, mediaWidth = m.mediaWidth, mediaHeight = m.mediaHeight,
            mediaDurationMs = m.mediaDurationMs, replyToId = m.replyToId, mine = mine, read = read,
            reactions = m.reactions.map { (u, e) -> ChatReactionOut(u, e, nameOf(u)) },
            recipientCount = others.size, readCount = readers,
            deliveredCount = others.count { it.userId in m.deliveredTo || it.lastReadAt?.let { t -> t >= m.createdAt } == true },
            editedAt = m.editedAt,
        )
    }

    fun conversationOut(conv: ChatConversation, viewerId: String, base: String): ChatConversationOut {
        val me = conv.members[viewerId]
        val visible = if (me == null) conv.messages else conv.messages.filter { visibleTo(it, me) }
        val last = visible.lastOrNull()
        val peer = if (conv.kind == "group") ChatPeerOut(conv.id, conv.title ?: "Grupo")
            else peerOf(viewerId, conv.members.keys.firstOrNull { it != viewerId } ?: viewerId, base)
        return ChatConversationOut(
            id = conv.id, kind = conv.kind, peer = peer, title = conv.title, description = conv.description,
            memberCount = conv.members.size,
            members = if (conv.kind == "group") conv.members.values.map {
                ChatGroupMemberOut(it.userId, it.userId, nameOf(it.userId), avatarOf(it.userId, base), it.role)
            } else emptyList(),
            myRole = me?.role?.takeIf { conv.kind == "group" },
            lastMessage = last?.let { preview(it) }, lastMessageAt = last?.createdAt ?: conv.createdAt,
            unread = visible.count { m -> m.senderId != viewerId && m.kind != "system" && me?.lastReadAt?.let { it >= m.createdAt } != true },
            pinned = me?.pinned == true, muted = me?.muted == true, archived = me?.archived == true,
        )
    }

    // ---- notifications ----

    fun notify(userId: String, kind: String, title: String, body: String) {
        notifications += AppNotification(state.newId(), userId, kind, title, body, stamp())
    }

    // ---- WebSocket pushes ----

    fun pushFrame(userIds: Collection<String>, frame: String) {
        userIds.toSet().forEach { id -> sockets[id]?.forEach { it.trySend(frame) } }
    }

    fun pushEvent(userIds: Collection<String>, event: ChatEventOut) =
        pushFrame(userIds, StandInJson.encodeToString(ChatEventOut.serializer(), event))

    /** Pushes [event] to the members of [conv] (less [except]). */
    fun pushToMembers(conv: ChatConversation, event: ChatEventOut, except: String? = null) =
        pushEvent(conv.members.keys.filter { it != except }, event)

    /** Pushes [m] to each member as that member sees it ("message" or "message_edited"). */
    fun pushMessage(conv: ChatConversation, m: ChatMessage, type: String, base: String) {
        conv.members.values.filter { visibleTo(m, it) }.forEach { member ->
            pushEvent(listOf(member.userId), ChatEventOut(type, messageOut(m, member.userId, base), conv.id, m.id))
        }
    }

    fun online(userId: String): Boolean = sockets[userId].orEmpty().isNotEmpty()
}
