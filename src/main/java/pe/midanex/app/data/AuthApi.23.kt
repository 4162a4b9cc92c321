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
import kotlinx.serialization.json.Json

class AuthApi {
    /**
     * The trailing slash is dropped because every path starts with "/". A base ending in "/" would
     * otherwise produce "//v1/...".
     */
    private val baseUrl: String = AppConfig.API_BASE_URL.trimEnd('/')
    /**
     * Unknown response fields are ignored, so new server fields don't break decoding. With
     * explicitNulls off, null properties are left out of request bodies, and missing nullable
     * fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val client = HttpClient {
        // Request bodies passed to setBody are encoded with the same Json settings that decode
        // responses.
        install(ContentNegotiation) { json(json) }
    }

    /**
     * Sends a chat message on a business order.
     */
    suspend fun bizSendOrderMessage(
        accessToken: String,
        orderId: String,
        body: BizOrderMessageInput,
    ): BizOrderMessageDto {
        val path = "/v1/biz/orders/$orderId/messages"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The body is read before the status check so that errorFrom gets the server's error text.
        // It is read once as text and then decoded by hand.
        val text = response.bodyAsText()
        // A non-2xx status always throws, so the decode below only ever sees a success body.
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderMessageDto>(text)
    }

    /**
     * Asks to close a business order.
     */
    suspend fun bizCloseRequest(
        accessToken: String,
        orderId: String,
    ): BizOrderDto {
        val path = "/v1/biz/orders/$orderId/close-request"
        // This call sends no body and no content type; only the path identifies the order.
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderDto>(text)
    }

    /**
     * Votes on a proposed close of a business order.
     */
    suspend fun bizCloseVote(
        accessToken: String,
        orderId: String,
        accept: Boolean,
    ): BizOrderDto {
        val path = "/v1/biz/orders/$orderId/close-vote"
        val input = BizCloseVoteInput(accept)
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(input)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderDto>(text)
    }

    /**
     * Fetches one business order in its current state.
     */
    suspend fun bizOrder(
        accessToken: String,
        orderId: String,
    ): BizOrderDto {
        val path = "/v1/biz/orders/$orderId"
        val response = client.get(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderDto>(text)
    }

    /**
     * Lists the couriers of a business.
     */
    suspend fun bizCouriers(
        accessToken: String,
        businessId: String,
    ): List<BizCourierDto> {
        val path = "/v1/biz/businesses/$businessId/couriers"
        val response = client.get(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // The response must be a JSON array; an empty array yields an empty list.
        return json.decodeFromString<List<BizCourierDto>>(text)
    }

    /**
     * Adds a courier to a business by phone number.
     */
    suspend fun bizAddCourier(
        accessToken: String,
        businessId: String,
        phoneE164: String,
    ): BizCourierDto {
        val path = "/v1/biz/businesses/$businessId/couriers"
        // The phone number is sent as given, with no check or normalisation here.
        val input = BizCourierInput(phoneE164)
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(input)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizCourierDto>(text)
    }

    /**
     * Revokes a business courier.
     */
    suspend fun bizRevokeCourier(accessToken: String, courierId: String): Unit =
        deleteNoContent("/v1/biz/couriers/$courierId", accessToken)
}
