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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Class-session and fee requests. Each function builds an HTTP request with the
// access token, sends it, and decodes the JSON reply, or throws the error for a
// failed status.
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    suspend fun classSessionStart(accessToken: String, courseId: String): ClassSessionJoinDto {
        val response = client.post("$baseUrl/v1/class-sessions") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ClassSessionStartBody(courseId = courseId))
        }
        // The body is read before the status check so errorFrom also gets the server's text when
        // the reply fails.
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassSessionJoinDto.serializer(), raw)
    }

    /**
     * Join sends no body, yet it decodes the same ClassSessionJoinDto reply as starting a session.
     */
    suspend fun classSessionJoin(accessToken: String, sessionId: String): ClassSessionJoinDto {
        val response = client.post("$baseUrl/v1/class-sessions/$sessionId/join") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassSessionJoinDto.serializer(), raw)
    }

    suspend fun classSessionEnd(accessToken: String, sessionId: String) {
        postNoContent("/v1/class-sessions/$sessionId/end", accessToken)
    }

    suspend fun classSessionAttendance(accessToken: String, sessionId: String): ClassAttendanceDto {
        val response = client.get("$baseUrl/v1/class-sessions/$sessionId/attendance") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassAttendanceDto.serializer(), raw)
    }

    /**
     * Returns null when the course has no session, instead of throwing, so callers must handle
     * both outcomes.
     */
    suspend fun classSessionActive(accessToken: String, courseId: String): ClassSessionDto? {
        val response = client.get("$baseUrl/v1/courses/$courseId/class-session") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        // 204 means the course has no active session
        if (response.status.value == 204) return null
        // A 204 counts as success, so the null return above must stay before this check. Decoding
        // its empty body would throw.
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassSessionDto.serializer(), raw)
    }

    suspend fun feesMine(accessToken: String): List<StudentFeeDto> {
        val response = client.get("$baseUrl/v1/fees/mine") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        // The reply is a JSON array. An empty array yields an empty list.
        return json.decodeFromString(ListSerializer(StudentFeeDto.serializer()), raw)
    }

    suspend fun feeVoucherUrl(
        accessToken: String,
        feeId: String,
        contentType: String,
        sizeBytes: Long,
    ): FeeVoucherUrlDto {
        val response = client.post("$baseUrl/v1/fees/$feeId/voucher-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // These contentType and sizeBytes values describe the voucher file, not this request,
            // which is always sent as JSON.
            setBody(FeeVoucherUrlBody(contentType = contentType, sizeBytes = sizeBytes))
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(FeeVoucherUrlDto.serializer(), raw)
    }

}
