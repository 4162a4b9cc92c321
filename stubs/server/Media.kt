// Stand-in for the app's backend API (the real server is not available here): uploads and media.
// POST /v1/media/upload-url hands out a one-off upload URL on this same server
// (PUT <base>/uploads/<key>?token=..., no auth, valid 5 minutes); the bytes are kept in memory and
// served back at GET <base>/media/<key>. POST /v1/media/confirm checks the upload and returns its URL.
// Other areas reuse StandInState.newUpload / ownedUpload for their own upload slots.
package pe.midanex.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
private const val UPLOAD_TTL_SECONDS = 300
private val mediaKinds = setOf("avatar", "business", "chat")

@Serializable
data class UploadUrlOut(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("content_type") val contentType: String,
    @SerialName("public_url") val publicUrl: String,
)

@Serializable
data class MediaObjectOut(
    val key: String,
    val url: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("content_type") val contentType: String,
)

fun mediaUrl(base: String, key: String): String = "$base/media/$key"

/** Opens an upload slot owned by [ownerId]; checks the content type and size. */
fun StandInState.newUpload(ownerId: String, kind: String, contentType: String?, sizeBytes: Long?, base: String): UploadUrlOut {
    val type = contentType?.trim()?.lowercase()
    if (type.isNullOrEmpty() || '/' !in type) badRequest("INVALID_CONTENT_TYPE", "Indica el tipo del archivo (content_type).")
    if (sizeBytes == null || sizeBytes <= 0) badRequest("INVALID_SIZE", "Indica el tamaño del archivo (size_bytes).")
    if (sizeBytes > MAX_UPLOAD_BYTES) badRequest("FILE_TOO_LARGE", "El archivo pesa demasiado (máximo 50 MB).")
    val key = "$kind-${newId()}"
    val token = StandInState.randomToken("up_")
    media[key] = MediaObject(key, ownerId, kind, type, sizeBytes, token,
        System.currentTimeMillis() + UPLOAD_TTL_SECONDS * 1000L)
    return UploadUrlOut(key, "$base/uploads/$key?token=$token", UPLOAD_TTL_SECONDS, type, mediaUrl(base, key))
}

/** The uploaded object [key] of [ownerId]; 404 when it is not theirs, 409 when the bytes never came. */
fun StandInState.ownedUpload(key: String, ownerId: String): MediaObject {
    val m = media[key]
    if (m == null || m.ownerId != ownerId) fail(HttpStatusCode.NotFound, "MEDIA_NOT_FOUND", "No encontramos ese archivo.")
    if (m.bytes == null) fail(HttpStatusCode.Conflict, "UPLOAD_INCOMPLETE", "El archivo todavía no se subió.")
    return m
}

fun Route.mediaRoutes(state: StandInState) {

    post("/v1/media/upload-url") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val kind = b.str("kind")?.trim()?.lowercase() ?: "avatar"
        if (kind !in mediaKinds) badRequest("INVALID_KIND", "Tipo de subida no válido: $kind.")
        val contentType = b.str("content_type", "contentType")
        if (kind == "avatar" && contentType?.trim()?.lowercase()?.startsWith("image/") != true)
            badRequest("INVALID_CONTENT_TYPE", "La foto de perfil debe ser una imagen.")
        val out = state.tx {
            state.newUpload(auth.user.id, kind, contentType, b.long("size_bytes", "sizeBytes"), call.publicBase())
        }
        call.respond(out)
    }

    put("/uploads/{key}") {
        val key = call.parameters["key"] ?: ""
        val token = call.request.queryParameters["token"]
        val slot = state.tx { state.media[key] }
            ?: fail(HttpStatusCode.NotFound, "UPLOAD_NOT_FOUND", "Ese enlace de subida no existe.")
        if (token != slot.uploadToken) fail(HttpStatusCode.Forbidden, "INVALID_UPLOAD_TOKEN", "El enlace de subida no es válido.")
        if (slot.uploadExpiresAt <= System.currentTimeMillis())
            fail(HttpStatusCode.Forbidden, "UPLOAD_EXPIRED", "El enlace de subida venció. Pide uno nuevo.")
        val bytes = call.receive<ByteArray>()
        if (bytes.size > MAX_UPLOAD_BYTES) badRequest("FILE_TOO_LARGE", "El archivo pesa demasiado (máximo 50 MB).")
        val type = call.request.headers[HttpHeaders.ContentType]?.substringBefore(';')?.trim()?.lowercase()
        state.tx {
            slot.bytes = bytes
            if (!type.isNullOrEmpty() && type != "application/octet-stream") slot.contentType = type
        }
        call.respond(HttpStatusCode.OK)
    }

    get("/media/{key}") {
        val key = call.parameters["key"] ?: ""
        val (bytes, type) = state.tx { state.media[key]?.let { it.bytes to it.contentType } } ?: (null to "")
        if (bytes == null) fail(HttpStatusCode.NotFound, "MEDIA_NOT_FOUND", "No encontramos ese archivo.")
        call.respondBytes(bytes, ContentType.parse(type))
    }

    // Body: { key }.
    post("/v1/media/confirm") {
        val auth = call.requireAuth(state)
        val key = call.jsonBody().str("key")?.trim()
            ?: badRequest("MISSING_KEY", "Falta la clave del archivo (key).")
        val out = state.tx {
            val m = state.ownedUpload(key, auth.user.id)
            m.confirmed = true
            MediaObjectOut(m.key, mediaUrl(call.publicBase(), m.key), m.bytes!!.size.toLong(), m.contentType)
        }
        call.respond(out)
    }
}
