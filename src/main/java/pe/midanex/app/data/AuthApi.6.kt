package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Each call sends accessToken as a bearer token, throws the result of errorFrom on any non-2xx
 * status, and otherwise decodes the body with json.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    suspend fun chatCreateGroupInvite(
        accessToken: String,
        conversationId: String,
    ): GroupInviteDto {
        val response = client.post("$baseUrl/v1/chat/groups/$conversationId/invites") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(CreateGroupInviteBody())
        }
        // The body is read before the status check so that errorFrom gets the server's text on
        // failure as well.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<GroupInviteDto>(body)
    }

    suspend fun chatRevokeGroupInvite(
        accessToken: String,
        conversationId: String,
        inviteId: String,
    ) {
        deleteNoContent("/v1/chat/groups/$conversationId/invites/$inviteId", accessToken)
    }

    suspend fun chatJoinGroup(accessToken: String, code: String): JoinGroupResultDto {
        val response = client.post("$baseUrl/v1/chat/groups/join") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(JoinGroupBody(code))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<JoinGroupResultDto>(body)
    }

    suspend fun chatJoinRequests(
        accessToken: String,
        conversationId: String,
    ): List<GroupJoinRequestDto> {
        val response = client.get("$baseUrl/v1/chat/groups/$conversationId/join-requests") {
            bearerAuth(accessToken)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // The body must be a JSON array; an empty array yields an empty list, not an error.
        return json.decodeFromString(ListSerializer(GroupJoinRequestDto.serializer()), body)
    }

    suspend fun chatRespondJoinRequest(
        accessToken: String,
        conversationId: String,
        requestId: String,
        action: String,
    ): ChatConversationDto {
        val response = client.post("$baseUrl/v1/chat/groups/$conversationId/join-requests/$requestId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // action is passed through as given; this class does not check its value.
            setBody(RespondJoinRequestBody(action))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<ChatConversationDto>(body)
    }

    // Chat messages; `before` is an optional paging cursor.

    suspend fun chatMessages(
        accessToken: String,
        conversationId: String,
        before: String? = null,
        limit: Int = 30,
    ): List<ChatMessageDto> {
        val query = buildString {
            append("/v1/chat/conversations/$conversationId/messages?limit=$limit")
            // With no cursor only limit is sent, e.g. "?limit=30"; with one it becomes
            // "?limit=30&before=<cursor>".
            if (before != null) append("&before=$before")
        }
        val response = client.get("$baseUrl$query") {
            bearerAuth(accessToken)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(ListSerializer(ChatMessageDto.serializer()), body)
    }

}
