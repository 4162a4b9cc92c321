package pe.midanex.app.data

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

// This excerpt of AuthRepository holds the upload and chat request functions. Each one obtains a fresh access token and passes it to the API.
@Singleton
class AuthRepository @Inject constructor(
    private val api: AuthApi,
) {

    /** Salta un slot de la semana de BAPE indicando el motivo. */
    suspend fun bapeSkip(slotId: String, reason: String): BapeWeekDto =
        withFreshAccess { t -> api.bapeSkip(t, slotId, reason) }

    /** Sube una foto de verificación: URL firmada, PUT de los bytes y confirmación. */
    suspend fun verificationUpload(type: String, bytes: ByteArray): VerificationDto =
        withFreshAccess { t ->
            val mime = "image/jpeg"
            // The same byte count is declared here and repeated at confirmation.
            val presign = api.verificationUploadUrl(t, type, mime, bytes.size.toLong())
            api.putBytes(presign.uploadUrl, bytes, mime)
            api.verificationConfirm(t, type, presign.key, mime, bytes.size.toLong())
        }

    /** Historial del chat (keyset). */
    suspend fun chatMessages(conversationId: String, before: String, limit: Int = 30): List<ChatMessageDto> =
        withFreshAccess { t -> api.chatMessages(t, conversationId, before, limit) }

    /** Envía un mensaje de texto. */
    suspend fun chatSendMessage(
        conversationId: String,
        clientMsgId: String,
        body: String,
        replyToId: String? = null,
    ): ChatMessageDto =
        withFreshAccess { t ->
            api.chatSendMessage(t, conversationId, clientMsgId, body, replyToId = replyToId)
        }

    /** Envía una imagen: presign → PUT → confirmación → mensaje con la key. */
    suspend fun chatSendImage(
        conversationId: String,
        bytes: ByteArray,
        width: Int,
        height: Int,
        clientMsgId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
    ): ChatMessageDto =
        withFreshAccess { t ->
            val mime = "image/jpeg"
            val presign = api.requestUploadUrl(t, mime, bytes.size.toLong(), "chat")
            // The PUT goes to the presigned URL without the access token. If it throws,
            // confirmation and the message are skipped.
            api.putBytes(presign.uploadUrl, bytes, mime, onProgress)
            // Confirmation runs only after the PUT returns, with the key the message then
            // references.
            api.confirmUpload(t, presign.key)
            // clientMsgId defaults to a new UUID on each call, so a retry reuses the same id only
            // when the caller passes it in.
            api.chatSendMessage(
                t, conversationId, clientMsgId, body = "Foto",
                kind = "image", imageKey = presign.key, imageW = width, imageH = height,
            )
        }

    /** Envía un audio (audio/mp4): presign → PUT → confirmación → mensaje con la key. */
    suspend fun chatSendAudio(
        conversationId: String,
        bytes: ByteArray,
        durationMs: Int,
        clientMsgId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
    ): ChatMessageDto =
        withFreshAccess { t ->
            val mime = "audio/mp4"
            val presign = api.requestUploadUrl(t, mime, bytes.size.toLong(), "chat")
            api.putBytes(presign.uploadUrl, bytes, mime, onProgress)
            api.confirmUpload(t, presign.key)
            // The audio key travels in the imageKey parameter, and durationMs takes the place of
            // the width and height an image message carries.
            api.chatSendMessage(
                t, conversationId, clientMsgId, body = "Audio",
                kind = "audio", imageKey = presign.key, durationMs = durationMs,
            )
        }

}
