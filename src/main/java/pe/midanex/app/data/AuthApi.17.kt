package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Each call throws the exception built by errorFrom on any non-2xx status, and decodes the JSON
 * body only on success.
 */
class AuthApi(
    private val client: HttpClient,
    private val json: Json,
    private val baseUrl: String
) {
    suspend fun chatNotifications(accessToken: String, unreadOnly: Boolean): List<AppNotificationDto> {
        // The Boolean renders as "true" or "false", e.g. ?unread=false.
        val response = client.get("$baseUrl/v1/chat/notifications?unread=$unreadOnly") {
            bearerAuth(accessToken)
        }
        // The body is read before the status check so that errorFrom can include the server's
        // text. The same text is then decoded on success.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // Even with a 2xx status, a body that doesn't match the expected type makes
        // decodeFromString throw a SerializationException.
        return json.decodeFromString(text)
    }

    suspend fun chatMarkNotificationRead(accessToken: String, notificationId: String) {
        postNoContent("/v1/chat/notifications/$notificationId/read", accessToken)
    }

    suspend fun chatMarkAllNotificationsRead(accessToken: String) {
        postNoContent("/v1/chat/notifications/read-all", accessToken)
    }

    // Geo lookups are public and sent without a token.
    private suspend fun geoList(path: String): List<GeoItem> {
        val response = client.get("$baseUrl$path")
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolsMine(accessToken: String): List<SchoolDto> {
        val response = client.get("$baseUrl/v1/schools/mine") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolGet(accessToken: String, schoolId: String): SchoolDto {
        val response = client.get("$baseUrl/v1/schools/$schoolId") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolCreate(accessToken: String, body: SchoolCreateBody): SchoolDto {
        val response = client.post("$baseUrl/v1/schools") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolRename(accessToken: String, schoolId: String, name: String): SchoolDto {
        val response = client.patch("$baseUrl/v1/schools/$schoolId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // Only the name goes in the PATCH body; the school returned by the server reflects the
            // change.
            setBody(SchoolPatchBody(name))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

}
