// Stand-in for the app's backend API (the real server is not available here): the signed-in account
// (/me: profile, password, avatar, sessions, legal consent) and the public legal consent document.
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

@Serializable
data class SessionOut(
    val id: String,
    @SerialName("device_id") val deviceId: String?,
    @SerialName("created_at") val createdAt: String,
    @SerialName("last_seen_at") val lastSeenAt: String,
    val current: Boolean,
)

@Serializable
data class LegalConsentOut(
    @SerialName("consent_version") val consentVersion: String,
    @SerialName("terms_url") val termsUrl: String,
    @SerialName("privacy_url") val privacyUrl: String,
    @SerialName("updated_at") val updatedAt: String,
)

private fun wrongPassword(): Nothing =
    fail(HttpStatusCode.Forbidden, "INVALID_PASSWORD", "La contraseña actual no es correcta.")

fun Route.accountRoutes(state: StandInState) {

    get("/me") {
        val auth = call.requireAuth(state)
        call.respond(state.tx { auth.user.toDto(state, call.publicBase()) })
    }

    // Body: first_name, last_name, region, province, district, password (current password, asked
    // when the account has one). A name left out or null stays; the location is saved as a unit.
    patch("/me") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val firstName = b.str("first_name", "firstName")?.trim()
        if (firstName != null && firstName.isEmpty()) badRequest("INVALID_NAME", "El nombre no puede quedar vacío.")
        val out = state.tx {
            val user = auth.user
            if (user.passwordHash != null) {
                val password = b.str("password")
                if (password.isNullOrEmpty()) badRequest("PASSWORD_REQUIRED", "Confirma los cambios con tu contraseña.")
                if (!state.passwordMatches(user, password)) wrongPassword()
            }
            firstName?.let { user.firstName = it }
            if (b.has("last_name", "lastName")) user.lastName = b.str("last_name", "lastName")?.trim()?.ifEmpty { null }
            if (b.has("region", "department", "province", "district")) {
                user.region = b.str("region", "department")?.trim()?.ifEmpty { null }
                user.province = b.str("province")?.trim()?.ifEmpty { null }
                user.district = b.str("district")?.trim()?.ifEmpty { null }
            }
            user.toDto(state, call.publicBase())
        }
        call.respond(out)
    }

    // Body: current_password, new_password. Other sessions are closed; this one gets new tokens.
    post("/me/password") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val newPassword = requirePasswordStrength(b.str("new_password", "newPassword"))
        val out = state.tx {
            val user = auth.user
            if (user.passwordHash != null && !state.passwordMatches(user, b.str("current_password", "currentPassword") ?: ""))
                wrongPassword()
            state.setPassword(user, newPassword)
            state.sessions.values.filter { it.userId == user.id && it.id != auth.session.id }.map { it.id }
                .forEach { state.closeSession(it) }
            state.issueTokens(auth.session, user, call.publicBase())
        }
        call.respond(out)
    }

    // Body: { key } of an uploaded image owned by the user, or { key: null } to remove the avatar.
    patch("/me/avatar") {
        val auth = call.requireAuth(state)
        val key = call.jsonBody().str("key")?.trim()?.ifEmpty { null }
        val out = state.tx {
            if (key != null) {
                val media = state.ownedUpload(key, auth.user.id)
                if (!media.contentType.startsWith("image/"))
                    badRequest("INVALID_MEDIA", "La foto de perfil debe ser una imagen.")
            }
            auth.user.avatarKey = key
            auth.user.toDto(state, call.publicBase())
        }
        call.respond(out)
    }

    get("/me/sessions") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            state.sessions.values.filter { it.userId == auth.user.id }
                .sortedByDescending { it.lastSeenAt }
                .map { SessionOut(it.id, it.deviceId, it.createdAt, it.lastSeenAt, it.id == auth.session.id) }
        }
        call.respond(out)
    }

    delete("/me/sessions/{sessionId}") {
        val auth = call.requireAuth(state)
        val id = call.parameters["sessionId"]
        state.tx {
            val session = state.sessions[id]
            if (session == null || session.userId != auth.user.id)
                fail(HttpStatusCode.NotFound, "SESSION_NOT_FOUND", "Esa sesión no existe o ya se cerró.")
            state.closeSession(session.id)
        }
        call.respond(HttpStatusCode.NoContent)
    }

    get("/v1/legal/consent") {
        call.respond(LegalConsentOut(currentConsentVersion(), "https://app.example/terminos",
            "https://app.example/privacidad", "2025-01-01T00:00:00.000Z"))
    }

    // Body: { consent_version } — must be the current version.
    post("/me/consent") {
        val auth = call.requireAuth(state)
        val version = call.jsonBody().str("consent_version", "consentVersion", "version")?.trim()
            ?: badRequest("MISSING_VERSION", "Falta la versión de los términos aceptada.")
        if (version != currentConsentVersion())
            fail(HttpStatusCode.Conflict, "CONSENT_OUTDATED", "Esa versión de los términos ya no está vigente.")
        state.tx { auth.user.consentVersion = version }
        call.respond(HttpStatusCode.NoContent)
    }
}
