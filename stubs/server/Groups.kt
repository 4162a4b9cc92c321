// Stand-in for the app's backend API (the real server is not available here): group administration.
// Edit name and description, add and remove members, change roles, transfer ownership, delete the
// group, revoke an invite code, list and answer join requests. Built on the chat model (ChatState.kt):
// the owner alone changes roles, transfers and deletes; owners and admins edit, add, remove plain
// members (the owner removes admins too), revoke codes and answer join requests. Each change leaves a
// system message and pushes participant_added / participant_removed / role_changed / group_updated /
// group_deleted to the members over the chat WebSocket.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class GroupJoinRequestOut(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("created_at") val createdAt: String,
)

private val groupRoles = setOf("admin", "member")

fun Route.groupRoutes(state: StandInState) {
    val chat = state.chat

    // Body: title?, description? (a blank description clears it).
    patch("/v1/chat/groups/{id}") {
        val me = call.requireAuth(state).user.id
        val b = call.jsonBody()
        val title = b.str("title")?.trim()
        if (title != null && title.isEmpty()) badRequest("MISSING_TITLE", "Ponle un nombre al grupo.")
        if (title != null && title.length > 80) badRequest("TITLE_TOO_LONG", "El nombre es demasiado largo (máximo 80 caracteres).")
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner", "admin")
            if (title != null) conv.title = title
            if (b.has("description")) conv.description = b.str("description")?.trim()?.ifEmpty { null }
            chat.systemMessage(conv, me, "${chat.nameOf(me)} actualizó el grupo", call.publicBase())
            chat.pushToMembers(conv, ChatEventOut("group_updated", conversationId = conv.id, userId = me))
            chat.conversationOut(conv, me, call.publicBase())
        }
        call.respond(out)
    }

    // Body: user_ids.
    post("/v1/chat/groups/{id}/members") {
        val me = call.requireAuth(state).user.id
        val ids = (call.jsonBody()["user_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        if (ids.isEmpty()) badRequest("MISSING_MEMBERS", "Elige al menos un contacto.")
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner", "admin")
            ids.forEach { chat.requireUser(it) }
            val base = call.publicBase()
            ids.filter { it !in conv.members }.forEach { id ->
                chat.addMember(conv, id)
                chat.systemMessage(conv, me, "${chat.nameOf(me)} agregó a ${chat.nameOf(id)}", base)
                chat.pushToMembers(conv, ChatEventOut("participant_added", conversationId = conv.id, userId = id))
            }
            chat.conversationOut(conv, me, base)
        }
        call.respond(out)
    }

    delete("/v1/chat/groups/{id}/members/{userId}") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner", "admin")
            val target = chat.member(conv, call.parameters["userId"].orEmpty())
            if (target.userId == me) badRequest("CANNOT_REMOVE_SELF", "Para irte del grupo usa Salir del grupo.")
            if (target.role == "owner" || (target.role == "admin" && conv.members[me]?.role != "owner"))
                fail(HttpStatusCode.Forbidden, "FORBIDDEN", "No puedes quitar a esa persona del grupo.")
            val before = conv.members.keys.toList()
            val base = call.publicBase()
            chat.systemMessage(conv, me, "${chat.nameOf(me)} quitó a ${chat.nameOf(target.userId)}", base)
            chat.removeMember(conv, target.userId)
            chat.pushEvent(before, ChatEventOut("participant_removed", conversationId = conv.id, userId = target.userId))
            chat.conversationOut(conv, me, base)
        }
        call.respond(out)
    }

    // Body: role ("admin" or "member").
    patch("/v1/chat/groups/{id}/members/{userId}") {
        val me = call.requireAuth(state).user.id
        val role = call.jsonBody().str("role")?.trim()
        if (role !in groupRoles) badRequest("INVALID_ROLE", "El rol debe ser admin o member.")
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner")
            val target = chat.member(conv, call.parameters["userId"].orEmpty())
            if (target.role == "owner") badRequest("OWNER_ROLE", "Para cambiar al creador transfiere la propiedad.")
            target.role = role!!
            chat.pushToMembers(conv, ChatEventOut("role_changed", conversationId = conv.id, userId = target.userId))
            chat.conversationOut(conv, me, call.publicBase())
        }
        call.respond(out)
    }

    // Body: user_id. The new owner takes over; the old one stays as an admin.
    post("/v1/chat/groups/{id}/transfer") {
        val me = call.requireAuth(state).user.id
        val userId = call.jsonBody().str("user_id")?.trim().orEmpty()
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner")
            val target = chat.member(conv, userId)
            if (target.userId == me) badRequest("ALREADY_OWNER", "Ya eres el creador del grupo.")
            target.role = "owner"
            conv.members.getValue(me).role = "admin"
            val base = call.publicBase()
            chat.systemMessage(conv, me, "${chat.nameOf(target.userId)} es ahora el creador del grupo", base)
            chat.pushToMembers(conv, ChatEventOut("role_changed", conversationId = conv.id, userId = target.userId))
            chat.conversationOut(conv, me, base)
        }
        call.respond(out)
    }

    delete("/v1/chat/groups/{id}") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner")
            val members = conv.members.keys.toList()
            chat.deleteConversation(conv)
            chat.pushEvent(members, ChatEventOut("group_deleted", conversationId = conv.id, userId = me))
        }
        call.respond(HttpStatusCode.NoContent)
    }

    delete("/v1/chat/groups/{id}/invites/{inviteId}") {
        val me = call.requireAuth(state).user.id
        state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner", "admin")
            val invite = chat.invites[call.parameters["inviteId"]]?.takeIf { it.conversationId == conv.id }
                ?: fail(HttpStatusCode.NotFound, "INVITE_NOT_FOUND", "Ese código no existe.")
            invite.revoked = true
        }
        call.respond(HttpStatusCode.NoContent)
    }

    get("/v1/chat/groups/{id}/join-requests") {
        val me = call.requireAuth(state).user.id
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner", "admin")
            chat.joinRequests.values.filter { it.conversationId == conv.id && it.status == "pending" }
                .map { GroupJoinRequestOut(it.id, it.userId, chat.nameOf(it.userId), it.createdAt) }
        }
        call.respond(out)
    }

    // Body: action ("approve" or "reject").
    post("/v1/chat/groups/{id}/join-requests/{requestId}") {
        val me = call.requireAuth(state).user.id
        val action = call.jsonBody().str("action")?.trim()
        if (action != "approve" && action != "reject") badRequest("INVALID_ACTION", "La acción debe ser approve o reject.")
        val out = state.tx {
            val conv = chat.group(call.parameters["id"], me)
            chat.requireRole(conv, me, "owner", "admin")
            val request = chat.joinRequests[call.parameters["requestId"]]
                ?.takeIf { it.conversationId == conv.id && it.status == "pending" }
                ?: fail(HttpStatusCode.NotFound, "REQUEST_NOT_FOUND", "Esa solicitud ya no está pendiente.")
            val base = call.publicBase()
            if (action == "approve") {
                request.status = "approved"
                chat.addMember(conv, request.userId)
                chat.systemMessage(conv, request.userId, "${chat.nameOf(request.userId)} se unió al grupo", base)
                chat.pushToMembers(conv, ChatEventOut("participant_added", conversationId = conv.id, userId = request.userId))
                chat.notify(request.userId, "group_join_approved", "Solicitud aceptada", "Ya eres parte de ${conv.title ?: "el grupo"}")
            } else {
                request.status = "rejected"
                chat.notify(request.userId, "group_join_rejected", "Solicitud rechazada", "No te aceptaron en ${conv.title ?: "el grupo"}")
            }
            chat.conversationOut(conv, me, base)
        }
        call.respond(out)
    }
}
