package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Every call sends the token as a Bearer header, throws errorFrom's result on any non-2xx status,
 * and decodes the body with the given Json.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    suspend fun guardianConfirm(
        accessToken: String,
        linkId: String,
        confirmed: Boolean,
    ): GuardianConfirmDto {
        val response = client.post("$baseUrl/v1/guardians/confirm") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GuardianConfirmBody(linkId, confirmed))
        }
        // The body is read before the status check so that a failed call can hand the server's
        // text to errorFrom.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // A 2xx body that does not match the DTO throws from decodeFromString instead of returning
        // a partial result.
        return json.decodeFromString(GuardianConfirmDto.serializer(), text)
    }

    suspend fun guardianNotices(accessToken: String): GuardianNoticesDto {
        val response = client.get("$baseUrl/v1/guardians/notices") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(GuardianNoticesDto.serializer(), text)
    }

    // ---- Verification ----

    // Returns null when the server answers 204 No Content.
    suspend fun verificationMe(accessToken: String): VerificationDto? {
        val response = client.get("$baseUrl/v1/verification/me") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // 204 already passes isSuccess(), so this check has to come before the body is read and
        // decoded; an empty body would make decodeFromString throw.
        if (response.status == HttpStatusCode.NoContent) return null
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationDto.serializer(), text)
    }

    suspend fun verificationCreate(accessToken: String): VerificationDto {
        val response = client.post("$baseUrl/v1/verification/requests") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateVerificationBody())
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationDto.serializer(), text)
    }

    suspend fun verificationTrust(accessToken: String): TrustLevelDto {
        val response = client.get("$baseUrl/v1/verification/trust") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(TrustLevelDto.serializer(), text)
    }

    suspend fun verificationUploadUrl(
        accessToken: String,
        type: String,
        contentType: String,
        sizeBytes: Long,
    ): VerificationUploadDto {
        val response = client.post("$baseUrl/v1/verification/documents/upload-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // This contentType is the String parameter describing the uploaded file, not the JSON
            // request type set above.
            setBody(VerificationUploadBody(type, contentType, sizeBytes))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationUploadDto.serializer(), text)
    }

}
