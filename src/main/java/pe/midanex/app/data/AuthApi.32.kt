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

/** Cliente HTTP Ktor de la API. */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    /**
     * Like every call here, sends the token as a Bearer header and throws on any status outside
     * 200..299 instead of returning.
     */
    suspend fun assignmentSubmissionConfirm(
        accessToken: String,
        assignmentId: String,
        studentId: String,
        mediaKey: String,
        fileName: String,
        note: String?,
    ): AssignmentSubmissionDto {
        val path = "/v1/assignments/$assignmentId/submissions/confirm"
        // note is passed through unchanged, so it stays null when absent.
        val payload = SubmissionConfirmBody(studentId, mediaKey, fileName, note)
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // The body is read once, before the status check, so the same text serves both the error
        // path and decoding.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // The decode target is inferred from the return type; a non-2xx status never reaches this
        // line.
        return json.decodeFromString(body)
    }

    suspend fun submissionReview(
        accessToken: String,
        submissionId: String,
        comment: String,
    ): AssignmentSubmissionDto {
        val path = "/v1/submissions/$submissionId/review"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(SubmissionReviewBody(comment))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun submissionReturn(
        accessToken: String,
        submissionId: String,
        reason: String,
    ): AssignmentSubmissionDto {
        val path = "/v1/submissions/$submissionId/return"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(SubmissionReturnBody(reason))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun studentTransfers(accessToken: String, studentId: String): List<StudentTransferDto> {
        val path = "/v1/students/$studentId/transfers"
        val response = client.get(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun studentTransferIssue(accessToken: String, studentId: String): StudentTransferDto {
        // Same path as studentTransfers; only the verb differs: GET lists transfers, while this
        // POST issues one and sends no body.
        val path = "/v1/students/$studentId/transfers"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun studentTransferVoid(accessToken: String, transferId: String): StudentTransferDto {
        val path = "/v1/transfers/$transferId/void"
        // Sends no body; the transfer id in the path alone selects what is voided.
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }
}
