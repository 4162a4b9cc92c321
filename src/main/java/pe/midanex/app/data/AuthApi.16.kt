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

/**
 * Client for the chat endpoints. Every call sends the access token as a Bearer header. A non-2xx
 * status is turned into an exception by errorFrom and thrown, so callers get either a decoded
 * result or an exception.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    // ---- Chat ----
    suspend fun chatRequestCount(accessToken: String): RequestCountDto {
        val resp = client.get("$baseUrl/v1/chat/contacts/requests/count") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so the same text serves both the decode and
        // errorFrom.
        val body = resp.bodyAsText()
        // Any 2xx status is decoded. A body that does not match RequestCountDto makes
        // decodeFromString throw instead of going through errorFrom.
        return if (resp.status.isSuccess()) json.decodeFromString(RequestCountDto.serializer(), body)
        else throw errorFrom(resp, body)
    }

    suspend fun chatSendRequest(accessToken: String, targetUserId: String): ChatRequestDto {
        val resp = client.post("$baseUrl/v1/chat/contacts/requests") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateContactRequestBody(targetUserId))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(ChatRequestDto.serializer(), body)
        throw errorFrom(resp, body)
    }

    suspend fun chatAcceptRequest(accessToken: String, requestId: String): ChatContactDto {
        val resp = client.post("$baseUrl/v1/chat/contacts/requests/$requestId/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(ChatContactDto.serializer(), body)
        throw errorFrom(resp, body)
    }

    /**
     * Returns whatever postNoContent returns; no response body is decoded here.
     */
    suspend fun chatRejectRequest(accessToken: String, requestId: String) =
        postNoContent("/v1/chat/contacts/requests/$requestId/reject", accessToken)

    suspend fun chatCancelRequest(accessToken: String, requestId: String) =
        deleteNoContent("/v1/chat/contacts/requests/$requestId", accessToken)

    suspend fun chatRemoveContact(accessToken: String, userId: String) =
        deleteNoContent("/v1/chat/contacts/$userId", accessToken)

    suspend fun chatBlock(accessToken: String, userId: String) =
        postNoContent("/v1/chat/users/$userId/block", accessToken)

    suspend fun chatUnblock(accessToken: String, userId: String) =
        deleteNoContent("/v1/chat/users/$userId/block", accessToken)

    /** The response body is only read when the report fails. */
    suspend fun chatReport(accessToken: String, messageId: String, reason: String) {
        val resp = client.post("$baseUrl/v1/chat/messages/$messageId/report") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ReportMessageBody(reason))
        }
        if (resp.status.isSuccess()) return
        throw errorFrom(resp, resp.bodyAsText())
    }

    /**
     * scope is added to the query string exactly as passed in.
     */
    suspend fun chatDeleteMessage(accessToken: String, messageId: String, scope: String) =
        deleteNoContent("/v1/chat/messages/$messageId?scope=$scope", accessToken)

    suspend fun chatForwardMessage(accessToken: String, messageId: String, targetConversationId: String): ChatMessageDto {
        val resp = client.post("$baseUrl/v1/chat/messages/$messageId/forward") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ForwardMessageBody(targetConversationId))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(ChatMessageDto.serializer(), body)
        throw errorFrom(resp, body)
    }

}
