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
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Every call sends the token as a Bearer header, reads the whole body as text, throws errorFrom on
 * any non-2xx status and otherwise decodes that text as JSON into the declared return type.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    suspend fun updateAvatar(accessToken: String, key: String): UserDto {
        val response = client.patch("$baseUrl/me/avatar") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(AvatarBody(key))
        }

        // The body is read before the status check so the text of a failed response can go into
        // the thrown error.
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    // -------- Chat --------

    suspend fun chatConversations(
        accessToken: String,
        archived: Boolean = false,
    ): List<ChatConversationDto> {
        // When archived is false the parameter is left out rather than sent as false.
        val q = if (archived) "?archived=true" else ""
        val response = client.get("$baseUrl/v1/chat/conversations$q") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatSearch(
        accessToken: String,
        query: String,
        limit: Int = 20,
    ): ChatSearchDto {
        // URLEncoder uses form encoding, so a space becomes "+" and characters such as & or # in
        // the query cannot split or end the query string; limit is an Int and needs no encoding.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val response = client.get("$baseUrl/v1/chat/search?q=$encoded&limit=$limit") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatCreateConversation(
        accessToken: String,
        peerUserId: String,
    ): ChatConversationDto {
        val response = client.post("$baseUrl/v1/chat/conversations") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateConversationBody(peerUserId))
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatCreateGroup(
        accessToken: String,
        title: String,
        memberIds: List<String>,
        description: String? = null,
    ): ChatConversationDto {
        val response = client.post("$baseUrl/v1/chat/groups") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateGroupBody(title, memberIds, description))
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatGroup(
        accessToken: String,
        conversationId: String,
    ): ChatConversationDto {
        val response = client.get("$baseUrl/v1/chat/groups/$conversationId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

}
