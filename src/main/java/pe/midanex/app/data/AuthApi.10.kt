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

/**
 * Every call sends the token as a Bearer header and throws on any non-2xx status.
 */
class AuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    private val json = Json {
        // Fields the server adds to a response are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // This only affects encoding; in this class the instance is used only to decode responses.
        encodeDefaults = true
    }

    // --- Status -----------------------------------------------------------

    suspend fun statusFeed(accessToken: String): StatusFeedDto {
        val response = client.get("$baseUrl/v1/status/feed") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so the same text is passed to errorFrom on
        // failure and decoded on success.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(StatusFeedDto.serializer(), text)
    }

    suspend fun statusMine(accessToken: String): List<StatusDto> {
        val response = client.get("$baseUrl/v1/status/me") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(StatusDto.serializer()), text)
    }

    suspend fun statusUser(accessToken: String, userId: String): List<StatusDto> {
        val response = client.get("$baseUrl/v1/status/user/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(StatusDto.serializer()), text)
    }

    suspend fun statusCreate(
        accessToken: String,
        kind: String,
        body: String?,
        backgroundColor: String? = null,
        mediaKey: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        mediaDurationMs: Int? = null,
    ): StatusDto {
        val response = client.post("$baseUrl/v1/status") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                CreateStatusBody(
                    kind = kind,
                    body = body,
                    backgroundColor = backgroundColor,
                    mediaKey = mediaKey,
                    mediaWidth = mediaWidth,
                    mediaHeight = mediaHeight,
                    mediaDurationMs = mediaDurationMs,
                )
            )
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(StatusDto.serializer(), text)
    }

    suspend fun statusGet(accessToken: String, statusId: String): StatusDto {
        val response = client.get("$baseUrl/v1/status/$statusId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(StatusDto.serializer(), text)
    }

    /**
     * Image status creation: requests an upload URL, PUTs the bytes,
     * confirms the key, then creates the status referencing it.
     */
    suspend fun statusCreateImage(
        accessToken: String,
        bytes: ByteArray,
        width: Int,
        height: Int,
        body: String? = null,
    ): StatusDto {
        // The upload slot is requested with kind "chat", while the status created below uses kind
        // "image"; the two values are separate.
        val upload = requestUploadUrl(
            accessToken = accessToken,
            contentType = "image/jpeg",
            sizeBytes = bytes.size.toLong(),
            kind = "chat",
        )
        // This uses the same content type declared in the upload request, so both calls describe
        // the bytes the same way.
        putBytes(upload.uploadUrl, bytes, "image/jpeg")
        val key = upload.key
        // Confirming happens before statusCreate, so the status only references a key whose bytes
        // were already PUT.
        confirmUpload(accessToken, key)
        return statusCreate(
            accessToken = accessToken,
            kind = "image",
            body = body,
            mediaKey = key,
            mediaWidth = width,
            mediaHeight = height,
        )
    }

}
