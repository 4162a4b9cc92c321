package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Every call sends the access token as a Bearer header and turns any non-2xx status into the
 * exception built by errorFrom, so callers get either a decoded DTO or a thrown error.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    suspend fun feePaymentDeclare(
        accessToken: String,
        feeId: String,
        studentId: String,
        method: String,
        voucherKey: String,
        amountMinor: Int? = null,
    ): FeePaymentDto {
        val resp = client.post("$baseUrl/v1/fees/$feeId/payments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // amountMinor defaults to null and is passed by name alongside voucherKey, so leaving
            // it out still sends the voucher key.
            setBody(FeePaymentBody(studentId, method, amountMinor = amountMinor, voucherKey = voucherKey))
        }
        val text = resp.bodyAsText()
        // The body is read before the status check so the error can carry the server's text;
        // decoding runs only on success, so an error reply never reaches the JSON decoder.
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<FeePaymentDto>(text)
    }

    suspend fun classroomFees(accessToken: String, classroomId: String): List<ClassroomFeeDto> {
        val resp = client.get("$baseUrl/v1/classrooms/$classroomId/fees") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<List<ClassroomFeeDto>>(text)
    }

    suspend fun classroomFeeCreate(
        accessToken: String,
        classroomId: String,
        concept: String,
        kind: String,
        amountMinor: Int,
        dueDate: String,
        participantIds: List<String>,
    ): ClassroomFeeDto {
        val resp = client.post("$baseUrl/v1/classrooms/$classroomId/fees") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ClassroomFeeBody(concept, kind, amountMinor, dueDate, participantIds))
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<ClassroomFeeDto>(text)
    }

    suspend fun feeParticipants(accessToken: String, feeId: String): FeeParticipantsDto {
        val resp = client.get("$baseUrl/v1/fees/$feeId/participants") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<FeeParticipantsDto>(text)
    }

    suspend fun feeParticipantsSet(
        accessToken: String,
        feeId: String,
        studentIds: List<String>,
    ) {
        // A successful reply is not decoded and the function returns Unit; the resulting list can
        // be read back with feeParticipants.
        val resp = client.put("$baseUrl/v1/fees/$feeId/participants") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(FeeParticipantsBody(studentIds))
        }
        // The body is read only to build the error.
        if (!resp.status.isSuccess()) throw errorFrom(resp, resp.bodyAsText())
    }

    suspend fun classroomPending(accessToken: String, classroomId: String): ClassroomPendingDto {
        val resp = client.get("$baseUrl/v1/classrooms/$classroomId/fees/pending") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<ClassroomPendingDto>(text)
    }

}
