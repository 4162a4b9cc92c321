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
import kotlinx.serialization.json.Json

public class AuthApi(baseUrl: String, client: HttpClient? = null) {
    private val baseUrl: String = baseUrl.trimEnd('/')

    private val json: Json = Json {
        // Extra fields sent by the server are ignored instead of failing decoding.
        ignoreUnknownKeys = true
        // With explicitNulls off, a missing nullable field decodes as null.
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * This must come after the trimmed baseUrl is assigned, because the default client is built
     * from that trimmed value.
     */
    private val client: HttpClient = client ?: defaultHttpClient(this.baseUrl)

    // ─── Transfers a otra aula ──────────────────────────────────────────

    /** Aula destino canjea el codigo del alumno. Devuelve el traspaso. */
    /** POST /v1/transfers/redeem */
    public suspend fun studentTransferRedeem(
        accessToken: String,
        code: String,
        classroomId: String,
    ): StudentTransferDto {
        val resp = client.post("$baseUrl/v1/transfers/redeem") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(TransferRedeemBody(code, classroomId))
        }
        // The body is read before the status check so that a failed response's text can go into
        // the thrown error.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

    /** GET /v1/transfers/{id}/csv → CSV del traspaso como texto. */
    public suspend fun studentTransferCsv(accessToken: String, transferId: String): String {
        val resp = client.get("$baseUrl/v1/transfers/$transferId/csv") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        // The CSV is returned as raw text with no JSON decoding.
        return body
    }

    // ─── BAPE ───────────────────────────────────────────────────────────

    /** Horario BAPE de la semana de un aula; sin weekStart no se envia
     *  el parametro. */
    /** GET /v1/classrooms/{id}/bape?week_start=… */
    public suspend fun classroomBape(
        accessToken: String,
        classroomId: String,
        weekStart: String?,
    ): BapeWeekDto {
        // A null weekStart adds no query, giving "/v1/classrooms/{id}/bape".
        val q = weekStart?.let { "?week_start=$it" } ?: ""
        return getJson("/v1/classrooms/$classroomId/bape$q", accessToken)
    }

    /** Regenera el horario BAPE de la semana. */
    /** POST /v1/classrooms/{id}/bape */
    public suspend fun classroomBapeGenerate(
        accessToken: String,
        classroomId: String,
        weekStart: String?,
    ): BapeWeekDto {
        val resp = client.post("$baseUrl/v1/classrooms/$classroomId/bape") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BapeGenerateBody(weekStart))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

    /** Salta una franja (razon opcional). Devuelve la semana BAPE. */
    /** POST /v1/bape/{slotId}/skip */
    public suspend fun bapeSkip(
        accessToken: String,
        slotId: String,
        reason: String?,
    ): BapeWeekDto {
        val resp = client.post("$baseUrl/v1/bape/$slotId/skip") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BapeSkipBody(reason))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

    // ─── Helpers internos ───────────────────────────────────────────────

    private suspend inline fun <reified T> getJson(path: String, accessToken: String): T {
        // T is reified so that decodeFromString can pick the serializer for each caller's return
        // type.
        val resp = client.get("$baseUrl$path") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

}
