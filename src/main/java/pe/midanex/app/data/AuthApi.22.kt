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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AuthApi(private val baseUrl: String) {
    /**
     * Replies are decoded by hand from text with this instance, so its settings, not the client's,
     * govern response parsing. ignoreUnknownKeys lets the server add fields without breaking
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val client: HttpClient = HttpClient {
        install(ContentNegotiation) {
            // This instance serializes only request bodies passed to setBody. Keep its settings
            // matching the one above.
            json(Json { ignoreUnknownKeys = true; isLenient = true })
        }
    }

    // --- Business (dashboard) API: products, orders and order messages. ---
    // Each call reads the reply as text, throws errorFrom on a non-success
    // status and otherwise decodes the JSON with the matching serializer.

    suspend fun bizProducts(accessToken: String, businessId: String): List<BizProductDto> {
        val response = client.get("$baseUrl/v1/biz/businesses/$businessId/products") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read once as text so the error path and the decoder share the same string.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(BizProductDto.serializer()), text)
    }

    suspend fun bizAddProduct(accessToken: String, businessId: String, body: BizProductInput): BizProductDto {
        val response = client.post("$baseUrl/v1/biz/businesses/$businessId/products") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            // ContentNegotiation serializes setBody objects only when the content type is JSON.
            // Without this line the body is not encoded.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(BizProductDto.serializer(), text)
    }

    /**
     * The path is given without baseUrl, unlike the inline calls.
     */
    suspend fun bizDeleteProduct(accessToken: String, productId: String) =
        deleteNoContent("/v1/biz/products/$productId", accessToken)

    // Crea un pedido a nombre del negocio.
    suspend fun bizCreateOrder(accessToken: String, businessId: String, body: BizOrderInput): BizOrderDto {
        val response = client.post("$baseUrl/v1/biz/businesses/$businessId/orders") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(BizOrderDto.serializer(), text)
    }

    // Los pedidos propios del usuario.
    suspend fun bizMyOrders(accessToken: String): List<BizOrderDto> {
        // No business ID is sent. The bearer token alone selects whose orders come back.
        val response = client.get("$baseUrl/v1/biz/orders/mine") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(BizOrderDto.serializer()), text)
    }

    // Los pedidos de este negocio.
    suspend fun bizBusinessOrders(accessToken: String, businessId: String): List<BizOrderDto> {
        val response = client.get("$baseUrl/v1/biz/businesses/$businessId/orders") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(BizOrderDto.serializer()), text)
    }

    // Mensajes de un pedido.
    suspend fun bizOrderMessages(accessToken: String, orderId: String): List<BizOrderMessageDto> {
        val response = client.get("$baseUrl/v1/biz/orders/$orderId/messages") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(BizOrderMessageDto.serializer()), text)
    }

}
