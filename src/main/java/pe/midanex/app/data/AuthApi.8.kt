package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Property names are snake_case because they are serialized unchanged as the JSON keys.
 */
@Serializable
internal data class RegisterRequest(
    val username: String,
    val display_name: String,
    val password: String,
)

@Serializable
internal data class RegisterResponse(
    val user: UserDto,
    val recovery_code: String,
)

@Serializable
internal data class RecoveryCodeBody(val recovery_code: String)

@Serializable
internal data class UserDto(
    val id: String,
    val username: String,
    val display_name: String,
)

@Serializable
private data class TokenPairResponse(
    val access_token: String,
    val refresh_token: String,
)

@Serializable
private data class RefreshRequest(
    val refresh_token: String,
    val device_id: String,
)

@Serializable
internal data class MeResponse(
    val user: UserDto,
    val device_id: String,
)

@Serializable
internal data class BackupMeta(
    val version: Int,
    val salt: String,
    val nonce: String,
    val ciphertext: String,
)

/**
 * Both fields have defaults, so an envelope missing either key still decodes here instead of
 * dropping to the raw-body fallback.
 */
@Serializable
private data class ErrorEnvelope(
    val error: String = "unknown",
    val message: String = "",
)

internal class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    suspend fun register(
        username: String,
        displayName: String,
        password: String,
    ): Pair<UserDto, String> {
        val r = client.post("$baseUrl/v1/auth/register") {
            contentType(ContentType.Application.Json)
            setBody(
                RegisterRequest(
                    username = username,
                    display_name = displayName,
                    password = password,
                ),
            )
        }
        // The body is read before the status check so that errorFrom can use it on failure; on
        // success the same string is decoded.
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        val dto = json.decodeFromString(RegisterResponse.serializer(), body)
        // Returns the new user together with the recovery code from the same response.
        return dto.user to dto.recovery_code
    }

    suspend fun me(accessToken: String): MeResponse {
        val r = client.get("$baseUrl/v1/users/me") {
            // The access token goes in a Bearer header; any non-2xx reply, such as a rejected
            // token, is thrown as an AuthException.
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(MeResponse.serializer(), body)
    }

    // Call REST endpoints.

    suspend fun callHistory(accessToken: String, limit: Int): List<CallDto> {
        val r = client.get("$baseUrl/v1/calls/history?limit=$limit") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        // The history endpoint returns a bare JSON array, so it is decoded as a list rather than a
        // wrapper object.
        return json.decodeFromString(ListSerializer(CallDto.serializer()), body)
    }

    suspend fun callStart(accessToken: String, conversationId: String, kind: String): CallCredentialsDto {
        val r = client.post("$baseUrl/v1/chat/conversations/$conversationId/calls") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(StartCallBody(kind))
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallCredentialsDto.serializer(), body)
    }

    suspend fun callGet(accessToken: String, callId: String): CallDto {
        val r = client.get("$baseUrl/v1/calls/$callId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallDto.serializer(), body)
    }

    suspend fun callAccept(accessToken: String, callId: String): CallCredentialsDto {
        val r = client.post("$baseUrl/v1/calls/$callId/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallCredentialsDto.serializer(), body)
    }

    suspend fun callReject(accessToken: String, callId: String): CallDto {
        val r = client.post("$baseUrl/v1/calls/$callId/reject") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallDto.serializer(), body)
    }

    suspend fun callEnd(accessToken: String, callId: String): CallDto {
        val r = client.post("$baseUrl/v1/calls/$callId/end") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallDto.serializer(), body)
    }

    /**
     * Turns any non-2xx reply into an AuthException. A body that is not a JSON error envelope
     * becomes errorCode "unknown" with the raw body as message; a 502 with the text "Bad Gateway"
     * gives status 502, "unknown", "Bad Gateway".
     */
    private fun errorFrom(response: HttpResponse, body: String): AuthException {
        val env = runCatching {
            json.decodeFromString(ErrorEnvelope.serializer(), body)
        }.getOrElse { ErrorEnvelope(message = body) }
        return AuthException(
            status = response.status.value,
            errorCode = env.error,
            message = env.message.ifBlank { body },
        )
    }
}
