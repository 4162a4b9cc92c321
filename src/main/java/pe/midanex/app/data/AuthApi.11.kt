package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Every call sends the access token as a Bearer header, and any non-2xx response throws the result
 * of errorFrom.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    suspend fun statusCreateVideo(
        accessToken: String, bytes: ByteArray, mimeType: String,
        width: Int, height: Int, durationMs: Int, body: String,
    ): StatusDto {
        // Steps run in order and each must succeed before the next: reserve an upload slot, PUT
        // the bytes, confirm, then create the status. A failure at any step throws, so no status
        // is created.
        val upload = requestUploadUrl(accessToken, mimeType, bytes.size.toLong(), "chat")
        putBytes(upload.uploadUrl, bytes, mimeType)
        confirmUpload(accessToken, upload.key)
        // mediaUrl gets the upload key, not the presigned upload URL.
        return statusCreate(accessToken, "video", text = body, mediaUrl = upload.key, mediaWidth = width, mediaHeight = height, mediaDurationMs = durationMs)
    }

    suspend fun statusView(accessToken: String, statusId: String) =
        postNoContent("/v1/status/$statusId/view", accessToken)

    suspend fun statusDelete(accessToken: String, statusId: String) =
        deleteNoContent("/v1/status/$statusId", accessToken)

    suspend fun statusViews(accessToken: String, statusId: String): List<StatusViewDto> {
        val response = client.request("$baseUrl/v1/status/$statusId/views") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            method = HttpMethod.Get
        }
        // The body is read before the status check so errorFrom receives the server's error text.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // An empty JSON array decodes to an empty list.
        return json.decodeFromString(ListSerializer(StatusViewDto.serializer()), text)
    }

    suspend fun statusComments(accessToken: String, statusId: String): List<StatusCommentDto> {
        val response = client.request("$baseUrl/v1/status/$statusId/comments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            method = HttpMethod.Get
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(StatusCommentDto.serializer()), text)
    }

    suspend fun statusComment(accessToken: String, statusId: String, body: String): StatusCommentDto {
        val response = client.request("$baseUrl/v1/status/$statusId/comments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(StatusCommentBody(body))
            method = HttpMethod.Post
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // The status is checked first, so an error body is never parsed as a comment.
        return json.decodeFromString(StatusCommentDto.serializer(), text)
    }

    suspend fun statusReport(accessToken: String, statusId: String, reason: String) {
        val response = client.request("$baseUrl/v1/status/$statusId/report") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(StatusReportBody(reason))
            method = HttpMethod.Post
        }
        // The response body is only read when the report was rejected
        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            throw errorFrom(response, text)
        }
    }
}
