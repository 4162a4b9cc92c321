package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Every call sends the token as a bearer header and throws errorFrom's result on a non-2xx status.
 * Otherwise it decodes the body with json, so a malformed body throws a serialization exception.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    /** Users matching [query]. */
    suspend fun chatUsers(accessToken: String, query: String): List<ChatUserDto> {
        // URLEncoder uses form encoding: a space becomes '+', and '&' or '#' cannot split the
        // query. An empty query still sends "q=".
        val response = client.get("$baseUrl/v1/chat/users?q=${URLEncoder.encode(query, "UTF-8")}") {
            bearerAuth(accessToken)
        }
        // The body is read before the status check so a failure can pass the server's text to
        // errorFrom.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ListSerializer(ChatUserDto.serializer()), text)
    }

    /** The caller's chat contacts. */
    suspend fun chatContacts(accessToken: String): List<ChatContactDto> {
        val response = client.get("$baseUrl/v1/chat/contacts") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ListSerializer(ChatContactDto.serializer()), text)
    }

    /** Pending chat contact requests. */
    suspend fun chatRequests(accessToken: String): ChatRequestsDto {
        val response = client.get("$baseUrl/v1/chat/contacts/requests") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ChatRequestsDto.serializer(), text)
    }

    /** Sets the caller's alias for one contact. */
    suspend fun chatUpdateAlias(
        accessToken: String,
        contactId: String,
        alias: String,
    ): ChatContactDto {
        val response = client.patch("$baseUrl/v1/chat/contacts/$contactId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // AliasBody is sent as an object, so the client must be able to serialize it as JSON.
            setBody(AliasBody(alias = alias))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ChatContactDto.serializer(), text)
    }

    /** Registers a device token for the caller. */
    suspend fun chatRegisterDevice(accessToken: String, token: String) {
        val response = client.post("$baseUrl/v1/chat/devices") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(DeviceTokenBody(token = token))
        }
        // A success body is ignored, so the text is read only on failure.
        if (!response.status.isSuccess()) {
            throw errorFrom(response, response.bodyAsText())
        }
    }

    /** Removes the caller's device token. */
    suspend fun chatUnregisterDevice(accessToken: String, token: String) {
        val response = client.delete("$baseUrl/v1/chat/devices") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(DeviceTokenBody(token = token))
        }
        if (!response.status.isSuccess()) {
            throw errorFrom(response, response.bodyAsText())
        }
    }

}
