// Stand-in for the app's backend API (the real server is not available here): statuses (stories).
// A status is text on a background colour, or a photo or video uploaded through Media.kt (kind "chat").
// It is shown to its author and the author's contacts (chat model, ChatState.contactsOf) until it
// expires, 12 hours after it was published (system property maki.stub.statusTtlSeconds, default 43200,
// read when used). Views, comments and reactions are kept per viewer: a view counts once, the author
// reads every comment and a viewer their own, one reaction each (the same emoji again takes it back).
// Publishing, deleting, a view, a comment and a reaction push status_* events over the chat WebSocket.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class StatusItem(
    val id: String,
    val userId: String,
    val kind: String,
    val body: String,
    val backgroundColor: String?,
    val mediaKey: String?,
    val createdAtMillis: Long,
) {
    /** Viewer id → when they first saw it. */
    val views = LinkedHashMap<String, String>()
    val comments = ArrayList<StatusComment>()
    /** Viewer id → emoji. */
    val reactions = LinkedHashMap<String, String>()
    val reports = ArrayList<Pair<String, String>>()
}

class StatusComment(val id: String, val authorId: String, val body: String, val createdAt: String)

class StatusState {
    /** In publishing order. */
    val items = LinkedHashMap<String, StatusItem>()
}

@Serializable
data class StatusOut(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_url") val avatarUrl: String?,
    val kind: String,
    val body: String,
    @SerialName("background_color") val backgroundColor: String?,
    @SerialName("media_url") val mediaUrl: String?,
    @SerialName("created_at") val createdAt: String,
    val mine: Boolean,
    @SerialName("view_count") val viewCount: Int,
    @SerialName("recent_views") val recentViews: List<ChatPeerOut>,
    @SerialName("my_reaction") val myReaction: String?,
    @SerialName("replies_count") val repliesCount: Int,
)

@Serializable
data class StatusMineOut(@SerialName("has_status") val hasStatus: Boolean, @SerialName("last_status_at") val lastStatusAt: String?)

@Serializable
data class StatusContactOut(
    val user: ChatPeerOut,
    @SerialName("has_status") val hasStatus: Boolean,
    val unseen: Boolean,
    @SerialName("last_status_at") val lastStatusAt: String?,
)

@Serializable
data class StatusFeedOut(val mine: StatusMineOut, val contacts: List<StatusContactOut>)

@Serializable
data class StatusViewOut(val user: ChatPeerOut, @SerialName("viewed_at") val viewedAt: String)

@Serializable
data class StatusCommentOut(
    val id: String,
    @SerialName("status_id") val statusId: String,
    val author: ChatPeerOut,
    val body: String,
    @SerialName("created_at") val createdAt: String,
)

private val statusKinds = setOf("text", "image", "video")

private fun live(item: StatusItem): Boolean =
    System.currentTimeMillis() - item.createdAtMillis < propLong("maki.stub.statusTtlSeconds", 43_200) * 1000

private fun StandInState.liveStatusesOf(userId: String): List<StatusItem> =
    statuses.items.values.filter { it.userId == userId && live(it) }

/** [viewerId] sees [authorId]'s statuses: their own, or a contact's that no block stands between. */
private fun StandInState.canSee(viewerId: String, authorId: String): Boolean =
    viewerId == authorId || (chat.areContacts(viewerId, authorId) && !chat.isBlocked(viewerId, authorId))

/** The live status [id] that [viewerId] may see; 404 otherwise. */
private fun StandInState.visibleStatus(id: String?, viewerId: String): StatusItem {
    val item = statuses.items[id]
    if (item == null || !live(item) || !canSee(viewerId, item.userId))
        fail(HttpStatusCode.NotFound, "STATUS_NOT_FOUND", "Ese estado ya no está disponible.")
    return item
}

private fun requireAuthor(item: StatusItem, userId: String) {
    if (item.userId != userId) fail(HttpStatusCode.Forbidden, "FORBIDDEN", "Solo el autor puede hacer esto con su estado.")
}

private fun StandInState.statusOut(item: StatusItem, viewerId: String, base: String): StatusOut = StatusOut(
    id = item.id, userId = item.userId, displayName = chat.nameOf(item.userId), avatarUrl = chat.avatarOf(item.userId, base),
    kind = item.kind, body = item.body, backgroundColor = item.backgroundColor,
    mediaUrl = item.mediaKey?.let { mediaUrl(base, it) }, createdAt = isoAt(item.createdAtMillis),
    mine = item.userId == viewerId, viewCount = item.views.size,
    recentViews = item.views.keys.toList().takeLast(3).reversed().map { chat.peerOf(viewerId, it, base) },
    myReaction = item.reactions[viewerId],
    repliesCount = if (item.userId == viewerId) item.comments.size else item.comments.count { it.authorId == viewerId },
)

/** Tells the author's contacts (and the author) that their statuses changed. */
private fun StandInState.pushStatus(type: String, item: StatusItem) =
    chat.pushEvent(chat.contactsOf(item.userId) + item.userId, ChatEventOut(type, userId = item.userId, at = isoNow()))

fun Route.statusRoutes(state: StandInState) {

    get("/v1/status/feed") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val base = call.publicBase()
            val contacts = state.chat.contactsOf(me).filter { state.canSee(me, it) }.mapNotNull { id ->
                val items = state.liveStatusesOf(id).ifEmpty { return@mapNotNull null }
                StatusContactOut(state.chat.peerOf(me, id, base), true, items.any { me !in it.views },
                    isoAt(items.last().createdAtMillis))
            }.sortedWith(compareByDescending<StatusContactOut> { it.unseen }.thenByDescending { it.lastStatusAt })
            val mine = state.liveStatusesOf(me)
            StatusFeedOut(StatusMineOut(mine.isNotEmpty(), mine.lastOrNull()?.let { isoAt(it.createdAtMillis) }), contacts)
        }
        call.respond(out)
    }

    get("/v1/status/me") {
        val me = call.requireAuth(state).user.id
        call.respond(state.tx { state.liveStatusesOf(me).map { state.statusOut(it, me, call.publicBase()) } })
    }

    get("/v1/status/user/{userId}") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val author = state.chat.requireUser(call.parameters["userId"]).id
            if (!state.canSee(me, author)) fail(HttpStatusCode.NotFound, "STATUS_NOT_FOUND", "Esa persona no comparte estados contigo.")
            state.liveStatusesOf(author).map { state.statusOut(it, me, call.publicBase()) }
        }
        call.respond(out)
    }

    // Body: kind (text|image|video), body, background_color, media_key, media_width, media_height, media_duration_ms.
    post("/v1/status") {
        val me = call.requireAuth(state).user.id
        val b = call.jsonBody()
        val kind = b.str("kind")?.trim() ?: "text"
        if (kind !in statusKinds) badRequest("INVALID_KIND", "Tipo de estado no válido: $kind.")
        val body = b.str("body")?.trim().orEmpty()
        if (body.length > 700) badRequest("BODY_TOO_LONG", "El texto es demasiado largo (máximo 700 caracteres).")
        if (kind == "text" && body.isEmpty()) badRequest("MISSING_BODY", "Escribe algo para publicar.")
        val out = state.tx {
            val key = if (kind == "text") null else {
                val media = state.ownedUpload(b.str("media_key")?.trim()
                    ?: badRequest("MISSING_MEDIA", "Falta el archivo del estado (media_key)."), me)
                if (!media.contentType.startsWith("$kind/")) badRequest("INVALID_MEDIA", "El archivo no es un${if (kind == "image") "a imagen" else " video"}.")
                media.key
            }
            val item = StatusItem(state.newId(), me, kind, body, b.str("background_color")?.trim(), key, System.currentTimeMillis())
            state.statuses.items[item.id] = item
            state.pushStatus("status_created", item)
            state.statusOut(item, me, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/status/{id}") {
        val me = call.requireAuth(state).user.id
        call.respond(state.tx { state.statusOut(state.visibleStatus(call.parameters["id"], me), me, call.publicBase()) })
    }

    post("/v1/status/{id}/view") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val item = state.visibleStatus(call.parameters["id"], me)
            if (item.userId != me && me !in item.views) {
                item.views[me] = isoNow()
                state.chat.pushEvent(listOf(item.userId), ChatEventOut("status_viewed", userId = me, at = item.views[me]))
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    delete("/v1/status/{id}") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val item = state.visibleStatus(call.parameters["id"], me)
            requireAuthor(item, me)
            state.statuses.items.remove(item.id)
            state.pushStatus("status_deleted", item)
        }
        call.respond(HttpStatusCode.NoContent)
    }

    get("/v1/status/{id}/views") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val item = state.visibleStatus(call.parameters["id"], me)
            requireAuthor(item, me)
            item.views.entries.reversed().map { (id, at) -> StatusViewOut(state.chat.peerOf(me, id, call.publicBase()), at) }
        }
        call.respond(out)
    }

    get("/v1/status/{id}/comments") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val item = state.visibleStatus(call.parameters["id"], me)
            item.comments.filter { item.userId == me || it.authorId == me }
                .map { StatusCommentOut(it.id, item.id, state.chat.peerOf(me, it.authorId, call.publicBase()), it.body, it.createdAt) }
        }
        call.respond(out)
    }

    // Body: body (1 to 300 characters).
    post("/v1/status/{id}/comments") {
        val me = call.requireAuth(state).user.id
        val body = call.jsonBody().str("body")?.trim().orEmpty()
        if (body.isEmpty()) badRequest("MISSING_BODY", "Escribe un comentario.")
        if (body.length > 300) badRequest("BODY_TOO_LONG", "El comentario es demasiado largo (máximo 300 caracteres).")
        val out = state.tx {
            val item = state.visibleStatus(call.parameters["id"], me)
            val comment = StatusComment(state.newId(), me, body, isoNow())
            item.comments += comment
            state.chat.pushEvent(listOf(item.userId), ChatEventOut("status_commented", userId = me, at = comment.createdAt))
            StatusCommentOut(comment.id, item.id, state.chat.peerOf(me, me, call.publicBase()), body, comment.createdAt)
        }
        call.respond(out)
    }

    // Body: reason.
    post("/v1/status/{id}/report") {
        val me = call.requireAuth(state).user.id
        val reason = call.jsonBody().str("reason")?.trim().orEmpty()
        if (reason.isEmpty()) badRequest("MISSING_REASON", "Cuéntanos el motivo del reporte.")
        state.tx {
            val item = state.visibleStatus(call.parameters["id"], me)
            if (item.userId == me) badRequest("OWN_STATUS", "No puedes reportar tu propio estado.")
            item.reports += me to reason
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Body: emoji. The same emoji again takes the reaction back.
    post("/v1/status/{id}/reactions") {
        val me = call.requireAuth(state).user.id
        val emoji = call.jsonBody().str("emoji")?.trim().orEmpty()
        if (emoji.isEmpty()) badRequest("MISSING_EMOJI", "Elige una reacción.")
        val out = state.tx {
            val item = state.visibleStatus(call.parameters["id"], me)
            if (item.userId == me) badRequest("OWN_STATUS", "No puedes reaccionar a tu propio estado.")
            if (item.reactions[me] == emoji) item.reactions.remove(me) else item.reactions[me] = emoji
            state.chat.pushEvent(listOf(item.userId), ChatEventOut("status_reacted", userId = me, emoji = emoji, at = isoNow()))
            state.statusOut(item, me, call.publicBase())
        }
        call.respond(out)
    }
}
