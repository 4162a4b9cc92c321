package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class AuthApi(private val baseUrl: String, private val client: HttpClient) {
    /**
     * Unknown keys are ignored so extra fields from the server do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Inicio de sesión con Google → sesión o 428 (perfil requerido). */
    suspend fun googleSignIn(body: GoogleSignInBody): GoogleSignInResult {
        val r = client.post("$baseUrl/v1/auth/google") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The body is read once, before branching, because both the error path and the decoded
        // result need it.
        val txt = r.bodyAsText()
        return when {
            // 428 is tested before the success check because it is not a 2xx status. Swapping the
            // order would throw instead of returning ProfileRequired.
            r.status.value == 428 -> GoogleSignInResult.ProfileRequired(
                json.decodeFromString<GoogleProfileRequiredDto>(txt)
            )
            !r.status.isSuccess() -> throw errorFrom(r, txt)
            else -> GoogleSignInResult.Session(json.decodeFromString<TokenPairDto>(txt))
        }
    }

    suspend fun me(accessToken: String): UserDto {
        // A 401 takes the same errorFrom path as any other non-2xx status. No token refresh
        // happens here.
        val r = client.get("$baseUrl/me") { header(HttpHeaders.Authorization, "Bearer $accessToken") }
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<UserDto>(txt)
    }

    suspend fun legalConsent(): LegalConsentDto {
        val r = client.get("$baseUrl/v1/legal/consent")
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<LegalConsentDto>(txt)
    }

    suspend fun acceptConsent(accessToken: String, version: String) {
        val r = client.post("$baseUrl/me/consent") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ConsentBody(version))
        }
        // The body is read only on failure, to build the error.
        if (!r.status.isSuccess()) throw errorFrom(r, r.bodyAsText())
    }

    /** Configuración remota de la app. */
    suspend fun appConfig(accessToken: String): AppConfigDto {
        val r = client.get("$baseUrl/v1/app-config") { header(HttpHeaders.Authorization, "Bearer $accessToken") }
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<AppConfigDto>(txt)
    }

    /**
     * The response status is never checked, so a rejected refresh token does not throw here.
     * Transport errors still propagate.
     */
    suspend fun logout(refreshToken: String) {
        client.post("$baseUrl/v1/auth/logout") {
            contentType(ContentType.Application.Json)
            setBody(RefreshBody(refreshToken))
        }
    }

    /** Inicia la verificación telefónica del número. */
    suspend fun startPhoneVerification(accessToken: String, phoneE164: String): PhoneStartResult {
        val r = client.post("$baseUrl/v1/auth/phone/start") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(PhoneStartBody(phoneE164))
        }
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<PhoneStartResult>(txt)
    }

}

@kotlinx.serialization.Serializable
private data class RefreshBody(val refreshToken: String)

/**
 * None of these fields has a default, so a success response missing any of them fails decoding.
 */
@kotlinx.serialization.Serializable
data class TokenPairDto(val accessToken: String, val refreshToken: String, val role: String)

/** POST /v1/auth/google 428 */
@kotlinx.serialization.Serializable
data class GoogleProfileRequiredDto(
    val code: String = "",
    val email: String? = null,
    val sub: String = "",
)

@kotlinx.serialization.Serializable
data class GoogleSignInBody(
    val idToken: String,
    val photo: String? = null,
    val displayName: String? = null,
    val dni: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phoneE164: String? = null,
    val areaCode: String? = null,
)

sealed class GoogleSignInResult {
    data class Session(val pair: TokenPairDto) : GoogleSignInResult()
    /**
     * This holds the whole 428 body, not just the email. googleSignIn always passes a non-null
     * value.
     */
    data class ProfileRequired(val email: GoogleProfileRequiredDto?) : GoogleSignInResult()
}

@kotlinx.serialization.Serializable
data class UserDto(
    val id: String,
    val name: String?,
    val email: String?,
    val role: String,
    val phoneE164: String? = null,
    val phoneDisplay: String? = null,
    val photoUrl: String? = null,
)

/** Estado de política legal pendiente de aceptación. */
@kotlinx.serialization.Serializable
data class LegalConsentDto(
    val requiredVersion: String,
    val termsVersion: String,
    val privacyVersion: String,
    val termsUrl: String,
    val privacyUrl: String,
)

/** Configuración remota: intervalo en segundos entre reportes GPS. */
@kotlinx.serialization.Serializable
data class AppConfigDto(val locationMinIntervalSec: Int = 10)

@kotlinx.serialization.Serializable
private data class ConsentBody(val version: String)

@kotlinx.serialization.Serializable
private data class PhoneStartBody(val phoneE164: String)

/**
 * Both fields default to null, so an empty JSON object decodes.
 */
@kotlinx.serialization.Serializable
data class PhoneStartResult(val status: String? = null, val phinoRef: String? = null)
