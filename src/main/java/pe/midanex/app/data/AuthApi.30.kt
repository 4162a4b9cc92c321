package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Thin client for the cash endpoints. Each call sends the access token as a Bearer header, throws
 * errorFrom on any non-2xx status, and otherwise decodes the reply. baseUrl is joined directly to
 * paths that start with "/", so it should have no trailing slash or the URL gets "//".
 */
class AuthApi(
    private val baseUrl: String,
) {
    /**
     * Responses are decoded with this instance, not the client's converter. Extra fields the
     * server adds are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client =
        HttpClient {
            // This converter only serializes the request bodies passed to setBody.
            install(ContentNegotiation) {
                json(
                    Json {
                        ignoreUnknownKeys = true
                        // Fields left at their default values are still written, so the server
                        // always receives every field.
                        encodeDefaults = true
                    },
                )
            }
        }

    suspend fun classroomCashReceiptUrl(
        accessToken: String,
        classroomId: String,
        contentType: String,
        sizeBytes: Long,
    ): FeeVoucherUrlDto {
        val path = "/v1/classrooms/$classroomId/cash/receipt-url"
        val body = FeeVoucherUrlBody(contentType, sizeBytes)
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                // ContentNegotiation picks the JSON converter from this header. Without it the
                // body object is not serialized.
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        // The body is read before the status check so errorFrom can include the server's error
        // text.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<FeeVoucherUrlDto>(text)
    }

    suspend fun classroomCashCorrect(
        accessToken: String,
        entryId: String,
        reason: String,
    ): CashBookDto {
        val path = "/v1/cash/$entryId/correct"
        val body = CashCorrectionBody(reason)
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashBookDto>(text)
    }

    suspend fun classroomCashCloses(
        accessToken: String,
        classroomId: String,
    ): CashCloseListDto {
        val path = "/v1/classrooms/$classroomId/cash/closes"
        val resp =
            client.get("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseListDto>(text)
    }

    suspend fun classroomCashCloseCreate(
        accessToken: String,
        classroomId: String,
        title: String,
        fromDate: String,
        toDate: String,
    ): CashCloseDto {
        val path = "/v1/classrooms/$classroomId/cash/close"
        val body = CashCloseBody(title, fromDate, toDate)
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseDto>(text)
    }

    suspend fun cashCloseSign(
        accessToken: String,
        closeId: String,
    ): CashCloseDto {
        val path = "/v1/cash/closes/$closeId/sign"
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseDto>(text)
    }

    suspend fun cashCloseCancel(
        accessToken: String,
        closeId: String,
    ): CashCloseDto {
        val path = "/v1/cash/closes/$closeId/cancel"
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseDto>(text)
    }
}
