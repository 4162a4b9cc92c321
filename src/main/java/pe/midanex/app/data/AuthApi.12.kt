package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * The default Json ignores unknown keys, so extra fields in a server response do not fail
 * decoding.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val client: HttpClient,
) {
    // ─── Guardian endpoints (tutor) ───────────────────────────────────────────

    suspend fun guardianInvite(accessToken: String, contact: String): GuardianInviteDto {
        val response = client.post("$baseUrl/v1/guardians/invite") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GuardianInviteBody(contact = contact))
        }
        // The body is read before the status check so errorFrom gets the server's error text as
        // well as the response.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // Only 2xx bodies reach decoding; a body that does not match the DTO throws from
        // decodeFromString.
        return json.decodeFromString(GuardianInviteDto.serializer(), body)
    }

    suspend fun guardianAccept(
        accessToken: String,
        code: String? = null,
        linkId: String? = null,
    ): GuardianAcceptDto {
        val response = client.post("$baseUrl/v1/guardians/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // Both code and linkId are optional and default to null; the request is sent even when
            // both are null.
            setBody(GuardianAcceptBody(code = code, linkId = linkId))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(GuardianAcceptDto.serializer(), body)
    }

    suspend fun guardianRevoke(accessToken: String, minorId: String) {
        val response = client.post("$baseUrl/v1/guardians/revoke") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GuardianRevokeBody(minorId = minorId))
        }
        // El cuerpo solo se lee cuando hay error.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    /** Con `policy = null` el PATCH va sin cuerpo; devuelve la política que responde el servidor. */
    suspend fun guardianPolicy(
        accessToken: String,
        minorId: String,
        policy: GuardianPolicyDto?,
    ): GuardianPolicyDto {
        // minorId is URL-encoded because it sits in the query string, so a value holding "&", "="
        // or spaces cannot split or add parameters.
        val response = client.patch("$baseUrl/v1/guardians/policy?minor_id=${minorId.encodeURLParameter()}") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(policy)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(GuardianPolicyDto.serializer(), body)
    }

    /** GET /v1/guardians/me. */
    suspend fun guardianMe(accessToken: String): GuardianMeDto {
        // GET sends no body, so no content type is set.
        val response = client.get("$baseUrl/v1/guardians/me") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(GuardianMeDto.serializer(), body)
    }

}
