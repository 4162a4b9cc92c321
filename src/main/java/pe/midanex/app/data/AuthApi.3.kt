package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Every authenticated call sends the token as "Bearer". Any non-2xx status throws the result of
 * errorFrom instead of returning.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    /**
     * Verifica el SMS de un usuario YA autenticado. Devuelve el perfil
     * recién verificado. Se manda SIEMPRE en formato E.164 (+51…).
     */
    suspend fun verifyPhone(accessToken: String, phoneE164: String, code: String): UserDto {
        val response = client.post("${baseUrl}/v1/auth/phone/verify") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(PhoneVerifyBody(phoneE164, code))
        }
        // The body is read before the status check so the thrown error can carry the server's
        // text.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(UserDto.serializer(), body)
    }

    /** Lista las sesiones activas del dueño. */
    suspend fun listSessions(accessToken: String): List<SessionDto> {
        val response = client.get("${baseUrl}/me/sessions") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // The body must be a JSON array; an empty array yields an empty list.
        return json.decodeFromString(ListSerializer(SessionDto.serializer()), body)
    }

    /** Cierra remotamente una sesión. */
    suspend fun revokeSession(accessToken: String, sessionId: String) {
        val response = client.delete("${baseUrl}/me/sessions/$sessionId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read only on failure, because a successful revoke returns nothing that is
        // used.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    // --- Ubigeo Perú (público) ---------------------------------------

    suspend fun geoDepartments(): List<GeoItem> = geoList("/v1/geo/departments")
    suspend fun geoProvinces(departmentId: String): List<GeoItem> =
        geoList("/v1/geo/provinces?department_id=$departmentId")

    suspend fun geoDistricts(provinceId: String): List<GeoItem> =
        geoList("/v1/geo/districts?province_id=$provinceId")

    // --- Foto de perfil (autenticado) --------------------------------

    /** Pide una URL de subida. */
    suspend fun requestUploadUrl(
        accessToken: String,
        contentType: String,
        sizeBytes: Long,
        kind: String = "avatar",
    ): UploadUrlDto {
        val response = client.post("${baseUrl}/v1/media/upload-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(UploadUrlBody(contentType, sizeBytes, kind))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(UploadUrlDto.serializer(), body)
    }

    /**
     * Sube los bytes a la URL dada, fuera del hilo principal.
     * [onProgress] recibe el avance de la subida.
     */
    suspend fun putBytes(
        url: String,
        bytes: ByteArray,
        mimeType: String,
        onProgress: ((Int) -> Unit)? = null,
    ) {
        // The byte upload runs on the IO dispatcher, whatever dispatcher the caller is on.
        withContext(Dispatchers.IO) {
            // No bearer header is added here, and the url is used exactly as given, not joined to
            // baseUrl.
            val response = client.put(url) {
                // Cuerpo de tamaño conocido con el tipo indicado
                setBody(ByteArrayContent(bytes, ContentType.parse(mimeType)))
                // total is checked before dividing so an unknown or zero length never divides by
                // zero; for example, 512 of 2048 bytes sent gives 25.
                onUpload { sent, total ->
                    if (total > 0) onProgress?.invoke((sent * 100 / total).toInt())
                }
            }
            // A non-2xx status throws, so a caller that returns normally had every byte accepted.
            if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
        }
    }

    /** Confirma la subida. */
    suspend fun confirmUpload(accessToken: String, key: String): MediaObjectDto {
        val response = client.post("${baseUrl}/v1/media/confirm") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(AvatarBody(key))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(MediaObjectDto.serializer(), body)
    }

}
