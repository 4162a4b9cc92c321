package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Paths are appended to baseUrl by plain concatenation, so a slash must appear in exactly one of
 * the two. Every non-2xx status surfaces as AuthException.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    // ---- Autenticados ----

    private suspend inline fun <reified T, reified B> postJson(
        path: String,
        accessToken: String,
        body: B?,
    ): T {
        // Reified B lets setBody pick the serializer for the request body type, and reified T does
        // the same for decoding.
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The body is read once, before the status check, so the same text feeds either errorFrom
        // or decoding. A 2xx body that does not match T throws a serialization error, not
        // AuthException.
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    /** POST sin cuerpo que devuelve un objeto. */
    private suspend inline fun <reified T> postJsonNoBody(path: String, accessToken: String): T {
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    private suspend fun postNoContent(path: String, accessToken: String) {
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read only on failure, to build the error.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    private suspend inline fun <reified B> postNoContentBody(path: String, accessToken: String, body: B?) {
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    private suspend inline fun <reified T, reified B> patchJson(
        path: String,
        accessToken: String,
        body: B?,
    ): T {
        val response = client.patch(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    /** PATCH que solo confirma el éxito, sin leer el recurso de la respuesta. */
    private suspend inline fun <reified B> patchNoContentBody(path: String, accessToken: String, body: B?) {
        val response = client.patch(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    private suspend inline fun <reified T> deleteJson(path: String, accessToken: String): T {
        val response = client.delete(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    private suspend fun deleteNoContent(path: String, accessToken: String) {
        val response = client.delete(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    // ---- Comunes ----

    private suspend inline fun <reified T> postForTokens(path: String, body: T?): TokenPairDto {
        // Sends no Authorization header. A success body is always decoded as TokenPairDto.
        val response = client.post(baseUrl + path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    /**
     * Prefers the server's ApiErrorDto code and message. A body that is not that JSON, such as an
     * HTML page on a 502, falls back to code "HTTP_502" and a generic message.
     */
    private fun errorFrom(response: HttpResponse, body: String): AuthException {
        // Decode failures are swallowed so that a malformed error body never hides the HTTP
        // status.
        val err = runCatching {
            json.decodeFromString<ApiErrorDto>(body).error
        }.getOrNull()
        return AuthException(
            code = err?.code ?: "HTTP_${response.status.value}",
            message = err?.message ?: "No se pudo completar la operación (${response.status.value})",
        )
    }
}
