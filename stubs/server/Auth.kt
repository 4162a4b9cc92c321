// Stand-in for the app's backend API (the real server is not available here): sign-up, sign-in,
// token refresh, logout, Google sign-in and phone verification (/v1/auth/...).
//
// Google sign-in: there is no real Google here. The id token is any non-blank string produced by the
// app-side stand-in Google account; the server derives the Google identity from it:
//   "google:<email>"  -> that e-mail (the usual form), e.g. "google:ana.quispe@gmail.com"
//   "<email>"         -> that e-mail
//   anything else     -> "<token, lower case, letters/digits/._- only>@gmail.com"
// The Google names are derived from the e-mail's local part ("ana.quispe" -> Ana / Quispe) unless the
// body sends first_name / last_name. An existing account with that e-mail signs in; a new one needs
// accept_terms=true and a valid birth_date (yyyy-MM-dd), else 428 { email, first_name, last_name,
// missing: ["birth_date", "accept_terms"] }.
//
// Phone verification: POST /v1/auth/phone/start makes a 6-digit code, valid 10 minutes, and returns it
// as dev_code (channel "dev"); POST /v1/auth/phone/verify with that code marks the number verified.
// Phone numbers are E.164 Peruvian mobiles: "+51" and 9 digits.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate

const val MIN_PASSWORD_LENGTH = 10
private const val PHONE_CODE_TTL_MS = 10 * 60 * 1000L

private val emailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val phoneRegex = Regex("^\\+51\\d{9}$")
private val dateRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")

fun isValidPhone(phone: String): Boolean = phoneRegex.matches(phone)

fun requirePhone(phone: String?): String {
    val p = phone?.trim()
    if (p.isNullOrEmpty() || !isValidPhone(p)) badRequest("INVALID_PHONE", "El número debe tener el formato +51 y 9 dígitos.")
    return p
}

/** yyyy-MM-dd, a real date, not in the future. */
fun isValidBirthDate(date: String?): Boolean {
    if (date == null || !dateRegex.matches(date)) return false
    val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return false
    return !d.isAfter(LocalDate.now()) && d.year >= 1900
}

fun requirePasswordStrength(password: String?): String {
    if (password == null || password.length < MIN_PASSWORD_LENGTH)
        badRequest("WEAK_PASSWORD", "La contraseña debe tener al menos $MIN_PASSWORD_LENGTH caracteres.")
    return password
}

private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

@Serializable
data class GoogleProfileRequiredOut(
    val code: String = "GOOGLE_PROFILE_REQUIRED",
    val email: String,
    @SerialName("first_name") val firstName: String?,
    @SerialName("last_name") val lastName: String?,
    val missing: List<String>,
)

@Serializable
data class PhoneStartOut(
    val channel: String,
    @SerialName("retry_after") val retryAfter: Int,
    @SerialName("dev_code") val devCode: String,
    @SerialName("expires_in") val expiresIn: Int,
)

private class GoogleIdentity(val email: String, val firstName: String?, val lastName: String?)

private fun googleIdentity(idToken: String): GoogleIdentity {
    val raw = idToken.trim().removePrefix("google:").trim()
    val email = if ('@' in raw) raw.lowercase() else {
        val local = raw.lowercase().replace(Regex("[^a-z0-9._-]"), "")
        if (local.isEmpty()) fail(HttpStatusCode.Unauthorized, "INVALID_GOOGLE_TOKEN", "El token de Google no es válido.")
        "$local@gmail.com"
    }
    if (!emailRegex.matches(email)) fail(HttpStatusCode.Unauthorized, "INVALID_GOOGLE_TOKEN", "El token de Google no es válido.")
    val parts = email.substringBefore('@').split('.', '_', '-').filter { it.isNotBlank() }
        .map { p -> p.replaceFirstChar { it.uppercase() } }
    return GoogleIdentity(email, parts.firstOrNull(), parts.drop(1).joinToString(" ").ifEmpty { null })
}

private fun refreshTokenOf(body: JsonObject): String? = body.str("refreshToken", "refresh_token")

fun Route.authRoutes(state: StandInState) {

    post("/v1/auth/register") {
        val b = call.jsonBody()
        val email = b.str("email").clean()?.lowercase()
        if (email == null || !emailRegex.matches(email)) badRequest("INVALID_EMAIL", "Ingresa un correo válido.")
        val password = requirePasswordStrength(b.str("password"))
        val phone = b.str("phone_e164", "phoneE164").clean()?.let { requirePhone(it) }
        val birthDate = b.str("birth_date", "birthDate").clean()
        if (birthDate != null && !isValidBirthDate(birthDate))
            badRequest("INVALID_BIRTH_DATE", "La fecha de nacimiento no es válida (AAAA-MM-DD).")
        val out = state.tx {
            if (state.userByEmail(email) != null)
                fail(HttpStatusCode.Conflict, "EMAIL_TAKEN", "Ya existe una cuenta con ese correo.")
            if (phone != null && state.userByPhone(phone) != null)
                fail(HttpStatusCode.Conflict, "PHONE_TAKEN", "Ese número ya está registrado en otra cuenta.")
            val user = User(
                id = state.newId(), email = email, passwordHash = null, passwordSalt = null,
                firstName = b.str("first_name", "firstName").clean(), lastName = b.str("last_name", "lastName").clean(),
                phoneE164 = phone, phoneVerified = false, birthDate = birthDate,
                region = b.str("region", "department").clean(), province = b.str("province").clean(),
                district = b.str("district").clean(), googleLinked = false, consentVersion = null,
            )
            state.setPassword(user, password)
            state.users[user.id] = user
            state.issueTokens(state.openSession(user, b.str("device_id", "deviceId")), user, call.publicBase())
        }
        call.respond(HttpStatusCode.Created, out)
    }

    post("/v1/auth/login") {
        val b = call.jsonBody()
        val password = b.str("password")
        if (password.isNullOrEmpty()) badRequest("MISSING_PASSWORD", "Ingresa tu contraseña.")
        val phone = b.str("phone_e164", "phoneE164").clean()
        val email = b.str("email").clean()?.lowercase()
        val out = state.tx {
            val user = when {
                phone != null -> state.userByPhone(requirePhone(phone))
                email != null -> state.userByEmail(email)
                else -> badRequest("MISSING_IDENTIFIER", "Ingresa tu correo o tu número de celular.")
            }
            if (user == null || !state.passwordMatches(user, password))
                fail(HttpStatusCode.Unauthorized, "INVALID_CREDENTIALS", "Correo, número o contraseña incorrectos.")
            state.issueTokens(state.openSession(user, b.str("device_id", "deviceId")), user, call.publicBase())
        }
        call.respond(out)
    }

    post("/v1/auth/refresh") {
        val token = refreshTokenOf(call.jsonBody()).clean()
        val out = state.tx {
            val session = token?.let { state.sessionByRefresh(it) }
                ?: unauthorized("La sesión expiró. Inicia sesión de nuevo.")
            val user = state.users[session.userId] ?: unauthorized()
            state.issueTokens(session, user, call.publicBase())
        }
        call.respond(out)
    }

    post("/v1/auth/logout") {
        val token = refreshTokenOf(call.jsonBody()).clean()
        state.tx {
            token?.let { state.sessions.values.firstOrNull { s -> s.refreshToken == it } }?.let { state.closeSession(it.id) }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/v1/auth/google") {
        if (!propBool("maki.stub.googleEnabled", true))
            fail(HttpStatusCode.ServiceUnavailable, "GOOGLE_NOT_CONFIGURED", "El inicio de sesión con Google no está disponible.")
        val b = call.jsonBody()
        val idToken = b.str("id_token", "idToken").clean()
            ?: badRequest("INVALID_GOOGLE_TOKEN", "Falta el token de Google.")
        val identity = googleIdentity(idToken)
        val acceptTerms = b.bool("accept_terms", "acceptTerms") ?: false
        val birthDate = b.str("birth_date", "birthDate").clean()
        val firstName = b.str("first_name", "firstName").clean() ?: identity.firstName
        val lastName = b.str("last_name", "lastName").clean() ?: identity.lastName
        val base = call.publicBase()
        val outcome: Any = state.tx {
            val existing = state.userByEmail(identity.email)
            if (existing != null) {
                existing.googleLinked = true
                return@tx state.issueTokens(state.openSession(existing, b.str("device_id", "deviceId")), existing, base)
            }
            val missing = buildList {
                if (!isValidBirthDate(birthDate)) add("birth_date")
                if (!acceptTerms) add("accept_terms")
            }
            if (missing.isNotEmpty()) return@tx GoogleProfileRequiredOut(
                email = identity.email, firstName = firstName, lastName = lastName, missing = missing)
            val user = User(
                id = state.newId(), email = identity.email, passwordHash = null, passwordSalt = null,
                firstName = firstName, lastName = lastName, phoneE164 = null, phoneVerified = false,
                birthDate = birthDate, region = b.str("region", "department").clean(),
                province = b.str("province").clean(), district = b.str("district").clean(),
                googleLinked = true, consentVersion = currentConsentVersion(),
            )
            state.users[user.id] = user
            state.issueTokens(state.openSession(user, b.str("device_id", "deviceId")), user, base)
        }
        when (outcome) {
            is GoogleProfileRequiredOut -> call.respond(HttpStatusCode(428, "Precondition Required"), outcome)
            is TokenPairOut -> call.respond(outcome)
        }
    }

    post("/v1/auth/phone/start") {
        val auth = call.requireAuth(state)
        val phone = requirePhone(call.jsonBody().str("phone_e164", "phoneE164"))
        val code = state.tx {
            val owner = state.users.values.firstOrNull { it.phoneE164 == phone && it.phoneVerified }
            if (owner != null && owner.id != auth.user.id)
                fail(HttpStatusCode.Conflict, "PHONE_TAKEN", "Ese número ya está registrado en otra cuenta.")
            val code = StandInState.randomDigits(6)
            state.phoneChallenges[auth.user.id] = PhoneChallenge(phone, code, System.currentTimeMillis() + PHONE_CODE_TTL_MS)
            code
        }
        call.respond(PhoneStartOut("dev", 60, code, (PHONE_CODE_TTL_MS / 1000).toInt()))
    }

    post("/v1/auth/phone/verify") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val phone = requirePhone(b.str("phone_e164", "phoneE164"))
        val code = b.str("code").clean() ?: badRequest("INVALID_CODE", "Ingresa el código que te enviamos.")
        val out = state.tx {
            val challenge = state.phoneChallenges[auth.user.id]
            if (challenge == null || challenge.phoneE164 != phone)
                badRequest("NO_PENDING_CODE", "Primero solicita un código para ese número.")
            if (challenge.expiresAt <= System.currentTimeMillis()) {
                state.phoneChallenges.remove(auth.user.id)
                badRequest("CODE_EXPIRED", "El código venció. Solicita uno nuevo.")
            }
            if (challenge.code != code) badRequest("INVALID_CODE", "El código no es correcto.")
            state.phoneChallenges.remove(auth.user.id)
            val owner = state.users.values.firstOrNull { it.phoneE164 == phone && it.phoneVerified && it.id != auth.user.id }
            if (owner != null) fail(HttpStatusCode.Conflict, "PHONE_TAKEN", "Ese número ya está registrado en otra cuenta.")
            // An unverified claim of the number by another account gives way to the verified owner.
            state.users.values.filter { it.phoneE164 == phone && it.id != auth.user.id }.forEach { it.phoneE164 = null }
            auth.user.phoneE164 = phone
            auth.user.phoneVerified = true
            auth.user.toDto(state, call.publicBase())
        }
        call.respond(out)
    }
}
