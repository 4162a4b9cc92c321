package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    suspend fun chatAddGroupMembers(
        accessToken: String,
        conversationId: String,
        userIds: List<String>,
    ): ChatConversationDto {
        val bodyText = client.post("$baseUrl/v1/chat/groups/$conversationId/members") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(AddGroupMembersBody(userIds))
        }.run {
            // The body is read before the status check so that errorFrom gets the server's error
            // text along with the response. Non-2xx statuses throw, so only success bodies reach
            // the decode step.
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        // Decoding uses this class's json instance. The request body was serialized by the
        // client's own content negotiation, so the two settings can differ. A success body that
        // doesn't match the type throws a serialization exception here.
        return json.decodeFromString(bodyText)
    }

    suspend fun chatLeaveGroup(accessToken: String, conversationId: String) =
        postNoContent("/v1/chat/groups/$conversationId/leave", accessToken)

    /**
     * Both fields default to null so that one call can change the title alone, the description
     * alone, or both.
     */
    suspend fun chatUpdateGroup(
        accessToken: String,
        conversationId: String,
        title: String? = null,
        description: String? = null,
    ): ChatConversationDto {
        val bodyText = client.patch("$baseUrl/v1/chat/groups/$conversationId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(UpdateGroupBody(title, description))
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatRemoveGroupMember(
        accessToken: String,
        conversationId: String,
        userId: String,
    ): ChatConversationDto {
        // No content type is set because this request sends no body.
        val bodyText = client.delete("$baseUrl/v1/chat/groups/$conversationId/members/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatSetGroupRole(
        accessToken: String,
        conversationId: String,
        userId: String,
        role: String,
    ): ChatConversationDto {
        val bodyText = client.patch("$baseUrl/v1/chat/groups/$conversationId/members/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // The role is sent exactly as given, with no check in this method.
            setBody(UpdateGroupRoleBody(role))
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatTransferGroup(
        accessToken: String,
        conversationId: String,
        userId: String,
    ): ChatConversationDto {
        val bodyText = client.post("$baseUrl/v1/chat/groups/$conversationId/transfer") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(TransferGroupBody(userId))
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatDeleteGroup(accessToken: String, conversationId: String) =
        deleteNoContent("/v1/chat/groups/$conversationId", accessToken)

}
