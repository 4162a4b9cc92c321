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

/**
 * Each call sends the access token as a Bearer header and reads the whole body as text. On any
 * non-2xx status it throws what errorFrom builds; otherwise it decodes the text as JSON into the
 * declared return type.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    /** Lista los pagos de cuotas del aula. */
    suspend fun classroomPayments(
        accessToken: String,
        classroomId: String,
    ): List<FeePaymentDto> {
        val response = client.get("$baseUrl/v1/classrooms/$classroomId/fees/payments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so errorFrom receives it along with the
        // response.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // The decode target is inferred from the return type, and text that doesn't match it
        // throws instead of returning.
        return json.decodeFromString(text)
    }

    /** Aprueba un pago de cuota del aula. */
    suspend fun feePaymentApprove(accessToken: String, paymentId: String): FeePaymentDecisionDto {
        val response = client.post("$baseUrl/v1/payments/$paymentId/approve") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // Approval sends the same body shape as rejection, with the reason left null.
            setBody(FeeDecisionBody(null))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /** Rechaza un pago de cuota del aula. */
    suspend fun feePaymentReject(
        accessToken: String,
        paymentId: String,
        reason: String?,
    ): FeePaymentDecisionDto {
        val response = client.post("$baseUrl/v1/payments/$paymentId/reject") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(FeeDecisionBody(reason))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /** Libro de caja del aula. */
    suspend fun classroomCash(accessToken: String, classroomId: String): CashBookDto {
        val response = client.get("$baseUrl/v1/classrooms/$classroomId/cash") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /** Registra un movimiento en el libro de caja del aula. Devuelve el libro de caja. */
    suspend fun classroomCashAdd(
        accessToken: String,
        classroomId: String,
        body: CashEntryBody,
    ): CashBookDto {
        val response = client.post("$baseUrl/v1/classrooms/$classroomId/cash") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }
}
