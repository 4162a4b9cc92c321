// Stand-in for the app's backend API (the real server is not available here): guardians of minors
// (/v1/guardians/...).
//
// A minor (under 18 by birth date) invites an adult by phone or e-mail: the invitation is a pending
// link with a 6-digit code valid 10 minutes (handed back as share_code, and as dev_code). The adult
// accepts it with the code, or, when the contact is an account here, from the pending list by link id.
// The accepted link is active: the minor's tier becomes "social" and the minor is asked to confirm
// the guardian (or reject it; a confirmed guardian can still be dropped the same way). The guardian
// sets the minor's policy and can close the link. Every step is kept as a notice for the guardian.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private const val GUARDIAN_CODE_TTL_MS = 10 * 60 * 1000L

@Serializable
data class GuardianPolicyOut(
    @SerialName("safe_mode") val safeMode: Boolean = true,
    @SerialName("allow_new_contacts") val allowNewContacts: Boolean = false,
    @SerialName("allow_status") val allowStatus: Boolean = false,
    @SerialName("allow_calls") val allowCalls: Boolean = false,
)

class GuardianLink(
    val id: String,
    val minorId: String,
    val contact: String,
    var guardianId: String?,
    val code: String,
    val codeExpiresAt: Long,
    var status: String = "pending", // pending, active, closed
    var minorConfirmed: Boolean = false,
    var linkedAt: String? = null,
    var policy: GuardianPolicyOut = GuardianPolicyOut(),
)

class GuardianNotice(val guardianId: String, val action: String, val minorId: String, val minorName: String, val at: String)

class GuardianState {
    val links = ArrayList<GuardianLink>()
    val notices = ArrayList<GuardianNotice>()
}

@Serializable
data class GuardianPersonOut(
    @SerialName("user_id") val userId: String,
    val name: String?,
    val contact: String?,
    @SerialName("age_band") val ageBand: String?,
    val tier: String?,
    @SerialName("linked_at") val linkedAt: String?,
    @SerialName("link_id") val linkId: String,
    val status: String,
    val role: String,
    val confirmed: Boolean,
)

@Serializable
data class GuardianMeOut(
    val status: String?,
    val tier: String,
    val policy: GuardianPolicyOut?,
    val minors: List<String>,
    val guardian: GuardianPersonOut?,
    @SerialName("minor_details") val minorDetails: List<GuardianPersonOut>,
    val pending: List<GuardianPersonOut>,
    val minor: Boolean,
    val confirmed: Boolean,
)

@Serializable
data class GuardianInviteOut(
    val id: String,
    @SerialName("dev_code") val devCode: String,
    @SerialName("share_code") val shareCode: String,
    @SerialName("guardian_registered") val guardianRegistered: Boolean,
    val delivery: String,
)

@Serializable
data class GuardianAcceptOut(val status: String, val tier: String)

@Serializable
data class GuardianConfirmOut(val confirmed: Boolean)

@Serializable
data class GuardianNoticeOut(
    val action: String,
    @SerialName("minor_id") val minorId: String,
    @SerialName("minor_name") val minorName: String,
    val at: String,
)

@Serializable
data class GuardianNoticesOut(val notices: List<GuardianNoticeOut>)

private fun StandInState.nameOf(userId: String?): String? = users[userId]?.let { displayNameOf(it) ?: it.email }

private fun StandInState.notify(link: GuardianLink, action: String) {
    val guardianId = link.guardianId ?: return
    guardians.notices += GuardianNotice(guardianId, action, link.minorId, nameOf(link.minorId) ?: "Menor", isoNow())
}

/** Activates [link] for [guardian]: the minor gets the social tier and is asked to confirm. */
private fun StandInState.approve(link: GuardianLink, guardian: User): GuardianAcceptOut {
    if (ageBandOf(guardian) == "minor") fail(HttpStatusCode.Forbidden, "GUARDIAN_MUST_BE_ADULT", "Solo un adulto puede ser tutor.")
    if (guardian.id == link.minorId) fail(HttpStatusCode.Forbidden, "GUARDIAN_SELF", "No puedes ser tu propio tutor.")
    guardians.links.filter { it.minorId == link.minorId && it.status == "active" }.forEach { it.status = "closed" }
    link.guardianId = guardian.id
    link.status = "active"
    link.linkedAt = isoNow()
    val minor = users.getValue(link.minorId)
    minor.guardianLinked = true
    notify(link, "guardian_approved")
    return GuardianAcceptOut("active", tierOf(minor))
}

private fun StandInState.close(link: GuardianLink, action: String) {
    link.status = "closed"
    users[link.minorId]?.guardianLinked = false
    notify(link, action)
}

private fun StandInState.person(userId: String, link: GuardianLink, role: String): GuardianPersonOut {
    val user = users[userId]
    return GuardianPersonOut(
        userId = userId,
        name = nameOf(userId),
        contact = if (role == "guardian") user?.phoneE164 ?: user?.email else null,
        ageBand = user?.let { ageBandOf(it) },
        tier = user?.let { tierOf(it) },
        linkedAt = link.linkedAt,
        linkId = link.id,
        status = link.status,
        role = role,
        confirmed = link.minorConfirmed,
    )
}

private fun StandInState.guardianMe(user: User): GuardianMeOut {
    val isMinor = ageBandOf(user) == "minor"
    val own = guardians.links.filter { it.status != "closed" }
    if (isMinor) {
        val active = own.firstOrNull { it.minorId == user.id && it.status == "active" }
        val pending = own.lastOrNull { it.minorId == user.id && it.status == "pending" }
        return GuardianMeOut(
            status = (active ?: pending)?.status,
            tier = tierOf(user),
            policy = active?.policy,
            minors = emptyList(),
            guardian = active?.let { person(it.guardianId!!, it, "guardian") },
            minorDetails = emptyList(),
            pending = emptyList(),
            minor = true,
            confirmed = active?.minorConfirmed ?: false,
        )
    }
    val minors = own.filter { it.guardianId == user.id && it.status == "active" }
    return GuardianMeOut(
        status = if (minors.isEmpty()) null else "active",
        tier = tierOf(user),
        policy = minors.firstOrNull()?.policy,
        minors = minors.map { it.minorId },
        guardian = null,
        minorDetails = minors.map { person(it.minorId, it, "minor") },
        pending = own.filter { it.guardianId == user.id && it.status == "pending" }.map { person(it.minorId, it, "minor") },
        minor = false,
        confirmed = false,
    )
}

fun Route.guardianRoutes(state: StandInState) {

    get("/v1/guardians/me") {
        val auth = call.requireAuth(state)
        call.respond(state.tx { state.guardianMe(auth.user) })
    }

    // Body: { contact } — a +51 phone or an e-mail. Only a minor invites; a new invitation replaces a pending one.
    post("/v1/guardians/invite") {
        val auth = call.requireAuth(state)
        val raw = call.jsonBody().str("contact")?.trim().orEmpty()
        val contact = raw.filterNot { it == ' ' }.let { if (it.length == 9 && it.all(Char::isDigit)) "+51$it" else it }
        if (!isValidPhone(contact) && !contact.contains('@'))
            badRequest("INVALID_CONTACT", "Escribe un celular (+51 y 9 dígitos) o un correo.")
        val out = state.tx {
            val minor = auth.user
            if (ageBandOf(minor) != "minor") fail(HttpStatusCode.Forbidden, "ONLY_MINORS", "Solo una cuenta de menor invita a un tutor.")
            val guardian = if (isValidPhone(contact)) state.userByPhone(contact) else state.userByEmail(contact)
            state.guardians.links.filter { it.minorId == minor.id && it.status == "pending" }.forEach { it.status = "closed" }
            val link = GuardianLink(state.newId(), minor.id, contact, guardian?.id, StandInState.randomDigits(6),
                System.currentTimeMillis() + GUARDIAN_CODE_TTL_MS)
            state.guardians.links += link
            state.notify(link, "guardian_invited")
            GuardianInviteOut(link.id, link.code, link.code, guardian != null, if (guardian != null) "app" else "code")
        }
        call.respond(out)
    }

    // Body: { code } (the 6 digits the minor shared) or { link_id } (a pending request addressed to the caller).
    post("/v1/guardians/accept") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val code = b.str("code")?.trim()
        val linkId = b.str("link_id", "linkId")
        val out = state.tx {
            val link = when {
                linkId != null -> state.guardians.links.firstOrNull {
                    it.id == linkId && it.status == "pending" && it.guardianId == auth.user.id
                } ?: fail(HttpStatusCode.NotFound, "LINK_NOT_FOUND", "Esa solicitud ya no está pendiente.")
                !code.isNullOrEmpty() -> state.guardians.links.firstOrNull {
                    it.code == code && it.status == "pending" && it.codeExpiresAt > System.currentTimeMillis()
                } ?: badRequest("INVALID_CODE", "El código no es válido o ya venció.")
                else -> badRequest("MISSING_CODE", "Escribe el código de 6 dígitos.")
            }
            state.approve(link, auth.user)
        }
        call.respond(out)
    }

    // Body: { link_id, confirmed } — the minor confirms the guardian, or (false) rejects or drops the link.
    post("/v1/guardians/confirm") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val linkId = b.str("link_id", "linkId")
        val confirmed = b.bool("confirmed") ?: true
        val out = state.tx {
            val link = state.guardians.links.firstOrNull {
                it.minorId == auth.user.id && it.status == "active" && (linkId == null || it.id == linkId)
            } ?: fail(HttpStatusCode.NotFound, "LINK_NOT_FOUND", "No tienes un tutor vinculado.")
            if (confirmed) {
                link.minorConfirmed = true
                state.notify(link, "guardian_confirmed_by_minor")
            } else {
                state.close(link, if (link.minorConfirmed) "guardian_revoked_by_minor" else "guardian_rejected_by_minor")
            }
            GuardianConfirmOut(confirmed)
        }
        call.respond(out)
    }

    // Query: minor_id. Body: the policy; a missing field takes its default.
    patch("/v1/guardians/policy") {
        val auth = call.requireAuth(state)
        val minorId = call.request.queryParameters["minor_id"]
        val b = call.jsonBody()
        val out = state.tx {
            val link = state.activeLinkOf(auth.user, minorId)
            link.policy = GuardianPolicyOut(
                safeMode = b.bool("safe_mode") ?: true,
                allowNewContacts = b.bool("allow_new_contacts") ?: false,
                allowStatus = b.bool("allow_status") ?: false,
                allowCalls = b.bool("allow_calls") ?: false,
            )
            state.notify(link, "guardian_policy_updated")
            link.policy
        }
        call.respond(out)
    }

    // Body: { minor_id } — the guardian closes the link.
    post("/v1/guardians/revoke") {
        val auth = call.requireAuth(state)
        val minorId = call.jsonBody().str("minor_id", "minorId")
        state.tx { state.close(state.activeLinkOf(auth.user, minorId), "guardian_revoked") }
        call.respond(HttpStatusCode.NoContent)
    }

    get("/v1/guardians/notices") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            state.guardians.notices.filter { it.guardianId == auth.user.id }.asReversed()
                .map { GuardianNoticeOut(it.action, it.minorId, it.minorName, it.at) }
        }
        call.respond(GuardianNoticesOut(out))
    }
}

private fun StandInState.activeLinkOf(guardian: User, minorId: String?): GuardianLink =
    guardians.links.firstOrNull { it.guardianId == guardian.id && it.minorId == minorId && it.status == "active" }
        ?: fail(HttpStatusCode.NotFound, "LINK_NOT_FOUND", "No tienes un vínculo activo con ese menor.")
