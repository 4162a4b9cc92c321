package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Each call sends the token as a Bearer header. Any non-2xx status is thrown as
 * errorFrom(response, body) rather than returned.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    /**
     * Confirma el documento subido. Devuelve el snapshot de la verificación.
     */
    suspend fun verificationConfirm(
        accessToken: String,
        type: String,
        key: String,
        contentType: String,
        sizeBytes: Long,
    ): VerificationDto {
        val response = client.post("$baseUrl/v1/verification/documents/confirm") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(VerificationConfirmBody(type, key, contentType, sizeBytes))
        }
        // The body is read before the status check so the thrown error can include the server's
        // text.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationDto.serializer(), text)
    }

    /**
     * Manda un documento por el chat: presign → PUT (con progreso) → confirm →
     * POST del mensaje con kind=document. Devuelve el mensaje.
     */
    suspend fun chatSendDocument(
        accessToken: String,
        conversationId: String,
        bytes: ByteArray,
        mimeType: String,
        name: String,
        clientMsgId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
    ): ChatMessageDto {
        // Order matters: the message cites presigned.key, so the bytes must be uploaded and
        // confirmed before the message is posted. A failure at any step throws, and no message is
        // sent.
        val presigned = requestUploadUrl(accessToken, mimeType, bytes.size.toLong(), "chat")
        // onProgress is handed to putBytes unchanged and is not called by the other steps.
        putBytes(presigned.uploadUrl, bytes, mimeType, onProgress)
        confirmUpload(accessToken, presigned.key)
        return chatSendMessage(
            accessToken = accessToken,
            conversationId = conversationId,
            clientMsgId = clientMsgId,
            body = name,
            kind = "document",
            mediaKey = presigned.key,
        )
    }

    /**
     * Envía un mensaje a la conversación. [replyToId] cita otro mensaje (opcional).
     */
    suspend fun chatSendMessage(
        accessToken: String,
        conversationId: String,
        clientMsgId: String,
        body: String,
        kind: String = "text",
        mediaKey: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        mediaDurationMs: Int? = null,
        replyToId: String? = null,
    ): ChatMessageDto {
        val response = client.post("$baseUrl/v1/chat/conversations/$conversationId/messages") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                SendMessageBody(
                    clientMsgId = clientMsgId,
                    body = body,
                    kind = kind,
                    mediaKey = mediaKey,
                    mediaWidth = mediaWidth,
                    mediaHeight = mediaHeight,
                    mediaDurationMs = mediaDurationMs,
                    replyToId = replyToId,
                ),
            )
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ChatMessageDto.serializer(), text)
    }

    /** Marca la conversación como leída. */
    suspend fun chatMarkRead(accessToken: String, conversationId: String) {
        // This returns nothing. Only success or a thrown error tells the caller the result.
        postNoContent("/v1/chat/conversations/$conversationId/read", accessToken)
    }

    /** Avisa que el usuario está escribiendo. */
    suspend fun chatTyping(accessToken: String, conversationId: String) {
        postNoContent("/v1/chat/conversations/$conversationId/typing", accessToken)
    }

    /** Fija o desfija la conversación. */
    suspend fun chatSetPinned(accessToken: String, conversationId: String, pinned: Boolean) {
        val response = client.patch("$baseUrl/v1/chat/conversations/$conversationId/pin") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(PinBody(pinned))
        }
        // On success the body is never read. It is read only to build the error.
        if (response.status.isSuccess()) return
        throw errorFrom(response, response.bodyAsText())
    }

    /** Silencia o reactiva la conversación. */
    suspend fun chatSetMuted(accessToken: String, conversationId: String, muted: Boolean) {
        val response = client.patch("$baseUrl/v1/chat/conversations/$conversationId/mute") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(MuteBody(muted))
        }
        if (response.status.isSuccess()) return
        throw errorFrom(response, response.bodyAsText())
    }
}
