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
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AuthApi(
    private val baseUrl: String,
    private val client: HttpClient = HttpClient(),
    private val json: Json = Json {
        /**
         * Unknown response keys are ignored, so extra server fields never fail decoding.
         */
        ignoreUnknownKeys = true
        /**
         * With explicitNulls off, null properties are left out when encoding, and absent nullable
         * fields decode as null even without a default.
         */
        explicitNulls = false
    },
) {
    suspend fun chatEditMessage(accessToken: String, messageId: String, body: String): ChatMessageDto {
        val response = client.patch("$baseUrl/v1/chat/messages/$messageId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(UpdateMessageBody(body))
        }
        // The body is read once, before the status check, so the same text serves the error path
        // and decoding.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<ChatMessageDto>(text)
    }

    // The response body is decoded as a JSON array of reactions, not a single message.
    suspend fun chatReact(accessToken: String, messageId: String, emoji: String): List<ChatReactionDto> {
        val response = client.post("$baseUrl/v1/chat/messages/$messageId/reactions") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ReactionBody(emoji))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<List<ChatReactionDto>>(text)
    }

    suspend fun chatSetArchived(accessToken: String, conversationId: String, archived: Boolean) {
        val response = client.patch("$baseUrl/v1/chat/conversations/$conversationId/archive") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ArchiveBody(archived))
        }
        // The body is read only to build the error; a successful response is discarded.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    suspend fun chatClearHistory(accessToken: String, conversationId: String) {
        deleteNoContent("/v1/chat/conversations/$conversationId/messages", accessToken)
    }

    suspend fun chatDeleteConversation(accessToken: String, conversationId: String) {
        deleteNoContent("/v1/chat/conversations/$conversationId", accessToken)
    }

    suspend fun chatPresence(accessToken: String, userId: String): ChatPresenceDto {
        val response = client.get("$baseUrl/v1/chat/presence/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<ChatPresenceDto>(text)
    }

    // Unlike the other calls, this request carries no Authorization header.
    @Throws(AuthException::class)
    suspend fun callConfig(): CallConfigDto {
        val response = client.get("$baseUrl/v1/calls/config")
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<CallConfigDto>(text)
    }

    @Throws(AuthException::class)
    suspend fun callActive(accessToken: String): CallActiveDto {
        val response = client.get("$baseUrl/v1/calls/active") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<CallActiveDto>(text)
    }

}

class AuthException(
    val code: String?,
    override val message: String?,
) : Exception(message)

data class Tokens(val purpose: String, val accessToken: String)

// --- wire DTOs -----------------------------------------------------------

@Serializable
data class ChatUploadDto(
    val id: String,
    val media_type: String,
    val mime_type: String,
    val size_bytes: Int,
    val url: String,
)

/**
 * display_name is required; an absent email or avatar field decodes as null.
 */
@Serializable
data class ChatPublicProfileDto(
    val user_id: String,
    val email: String? = null,
    val display_name: String,
    val avatar_font: String? = null,
    val avatar_hue: Int? = null,
    val avatar_url: String? = null,
)

@Serializable
data class ChatReactionDto(
    val emoji: String,
    val user_ids: List<String> = emptyList(),
)

/**
 * Missing id, conversation_id, sender_id, message_type, body or created_at fails decoding; absent
 * flags default to false and absent reactions to an empty list.
 */
@Serializable
data class ChatMessageDto(
    val id: String,
    val conversation_id: String,
    val sender_id: String,
    val sender_spa: String? = null,
    val sender_profile: ChatPublicProfileDto? = null,
    val message_type: String,
    val body: String,
    val media_id: String? = null,
    val media_url: String? = null,
    val media_type: String? = null,
    val mime_type: String? = null,
    val reply_to_id: String? = null,
    val body_original: String? = null,
    val is_edited: Boolean = false,
    val is_forwarded: Boolean = false,
    val is_deleted: Boolean = false,
    val delete_mode: String? = null,
    val edited_at: Long? = null,
    val created_at: Long,
    val reactions: List<ChatReactionDto> = emptyList(),
    val wa_read: Boolean? = null,
    val wa_delivered: Boolean? = null,
)

// --- request bodies ------------------------------------------------------

@Serializable
private data class AppleRequest(
    val identity_token: String,
    val nonce: String,
)

@Serializable
private data class ReactionBody(val emoji: String)

@Serializable
private data class ArchiveBody(val archived: Boolean)

/**
 * Keys here are camelCase, unlike the snake_case chat DTOs. Every field is optional, so "{}"
 * decodes with all nulls.
 */
@Serializable
data class ChatPresenceDto(
    val isOnline: Boolean? = null,
    val lastSeen: Long? = null,
    val lastSeenText: String? = null,
)

/**
 * SerialName pins the wire keys, so renaming these properties won't change the JSON. Both lists
 * default to empty when absent.
 */
@Serializable
data class CallConfigDto(
    val enabled: Boolean = false,
    @SerialName("iceServers") val iceServers: List<IceServerDto> = emptyList(),
    @SerialName("publicIceServers") val publicIceServers: List<IceServerDto> = emptyList(),
)

/**
 * urls must be a JSON array; a bare string fails decoding.
 */
@Serializable
data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)

@Serializable
data class CallActiveDto(
    val conversationId: String,
    val otherUserId: String,
)
