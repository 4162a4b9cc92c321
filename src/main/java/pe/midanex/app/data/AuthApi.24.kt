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
import kotlinx.serialization.json.Json

/**
 * Every call sends the access token as a Bearer header and turns any non-2xx status into the
 * exception built by errorFrom. baseUrl must not end in a slash, since each path already begins
 * with one.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    // ----- Despacho de envíos -----

    /** Pedidos de courier del business del usuario. */
    suspend fun bizCourierOrders(accessToken: String): List<BizOrderDto> {
        val resp = client.get("$baseUrl/v1/biz/courier/orders") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so errorFrom can include it on failure.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        // The response must be a JSON array. An empty array gives an empty list, and any other
        // shape makes decoding throw.
        return json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(BizOrderDto.serializer()), body
        )
    }

    /** Asigna un courier a un pedido. */
    suspend fun bizAssignCourier(accessToken: String, orderId: String, courierUserId: String): BizOrderDto {
        val resp = client.post("$baseUrl/v1/biz/orders/$orderId/assign") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            // This content type lets the client's content negotiation serialize the input object
            // passed to setBody as JSON.
            contentType(ContentType.Application.Json)
            setBody(BizAssignCourierInput(courierUserId))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(BizOrderDto.serializer(), body)
    }

    /** Actualiza el estado de entrega del pedido. */
    suspend fun bizSetDelivery(accessToken: String, orderId: String, status: String): BizOrderDto {
        val resp = client.patch("$baseUrl/v1/biz/orders/$orderId/delivery") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BizDeliveryInput(status))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(BizOrderDto.serializer(), body)
    }

    // ----- Reportes B2B -----

    /** Reporta al business. */
    suspend fun bizReport(accessToken: String, businessId: String, reason: String? = null) {
        val resp = client.post("$baseUrl/v1/biz/businesses/$businessId/report") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BizReportInput(reason))
        }
        // A successful response body is never read or returned; only a failure's body reaches
        // errorFrom.
        if (!resp.status.isSuccess()) throw errorFrom(resp, resp.bodyAsText())
    }

    /** Acepta la invitación de escaneo. */
    suspend fun scanInvitationAccept(accessToken: String, invitationId: String): ScanInvitationDto {
        // Accept sends no request body; the invitation is identified only by its path.
        val resp = client.post("$baseUrl/v1/scan-invitations/$invitationId/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(ScanInvitationDto.serializer(), body)
    }

    /** Rechaza la invitación. */
    suspend fun scanInvitationDecline(accessToken: String, invitationId: String) =
        postNoContent("/v1/scan-invitations/$invitationId/decline", accessToken)

    /** Revoca un dispositivo de escáner de la escuela. */
    suspend fun schoolScanDeviceRevoke(accessToken: String, schoolId: String, deviceId: String) =
        postNoContent("/v1/schools/$schoolId/scan-devices/$deviceId/revoke", accessToken)
}
