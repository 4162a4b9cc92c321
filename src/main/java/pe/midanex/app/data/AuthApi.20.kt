package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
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
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Cliente de la API. Los errores HTTP se mapean a [AuthException].
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    client: HttpClient? = null,
) {
    /**
     * An injected client is used as is and must have JSON content negotiation installed, or
     * setBody with the body objects below cannot serialize them. The default client is given the
     * same json so request bodies and response parsing share one configuration.
     */
    private val client: HttpClient =
        client ?: HttpClient {
            install(ContentNegotiation) { json(json) }
        }

    /** `POST /v1/schools/{id}/conversations/sync` — sincroniza las conversaciones del colegio. */
    suspend fun schoolGroupsSync(accessToken: String, schoolId: String): SchoolGroupsSyncDto {
        val response: HttpResponse = client.post("$baseUrl/v1/schools/$schoolId/conversations/sync") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read as text before the status check so that errorFrom can receive it on
        // failure. Successful bodies are decoded with this.json rather than the client's plugin,
        // so even an injected client's settings never affect parsing.
        val body = response.bodyAsText()
        // Any non-2xx status throws here, so decoding never runs on an error body.
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<SchoolGroupsSyncDto>(body)
    }

    /** `GET /v1/schools/{id}/scan-devices` — dispositivos de scan del colegio. */
    suspend fun schoolScanDevices(accessToken: String, schoolId: String): List<ScanDeviceDto> {
        val response: HttpResponse = client.get("$baseUrl/v1/schools/$schoolId/scan-devices") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<List<ScanDeviceDto>>(body)
    }

    /** `POST /v1/schools/{id}/scan-devices` — registra un teléfono como dispositivo de scan. */
    suspend fun schoolScanDeviceCreate(
        accessToken: String,
        schoolId: String,
        phone: String,
        name: String,
        expiresInMinutes: Int? = null,
    ): ScanDeviceDto {
        val response: HttpResponse = client.post("$baseUrl/v1/schools/$schoolId/scan-devices") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ScanDeviceBody(phone, name, expiresInMinutes))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<ScanDeviceDto>(body)
    }

    /** `GET /v1/scan-invitations` — invitaciones de scan del usuario. */
    suspend fun scanInvitations(accessToken: String): List<ScanInvitationDto> {
        val response: HttpResponse = client.get("$baseUrl/v1/scan-invitations") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<List<ScanInvitationDto>>(body)
    }

    /** `POST /v1/invitations/redeem` — canjea un código de invitación. */
    suspend fun schoolRedeemCode(accessToken: String, code: String): RedeemCodeDto {
        val response: HttpResponse = client.post("$baseUrl/v1/invitations/redeem") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // The code is trimmed and upper-cased before sending, so " ab12c " is sent as "AB12C".
            // uppercase() ignores the device locale.
            setBody(RedeemCodeBody(code.trim().uppercase()))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<RedeemCodeDto>(body)
    }

    /** `GET /v1/schools/mine/groups` — grupos del colegio del usuario. */
    suspend fun schoolGroupsMine(accessToken: String): List<SchoolGroupDto> {
        val response: HttpResponse = client.get("$baseUrl/v1/schools/mine/groups") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<List<SchoolGroupDto>>(body)
    }

}
