package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/** Cliente HTTP mínimo para la autenticación del dueño. */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    /** Espacios de anuncios de una ubicación, opcionalmente filtrados por distrito. */
    suspend fun bizAds(accessToken: String, placement: String, district: String?): List<BizAdSlotDto> {
        val q = buildString {
            // placement is appended unencoded, so it must already be safe to put in a query
            // string.
            append("/v1/biz/ads?placement=").append(placement)
            // A null or blank district adds no filter. URLEncoder form-encodes, so a space becomes
            // "+", which a query string reads as a space.
            if (!district.isNullOrBlank()) append("&district=").append(java.net.URLEncoder.encode(district, "UTF-8"))
        }
        val resp = client.request(baseUrl + q) {
            method = HttpMethod.Get
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so a failure can hand it to errorFrom and a
        // success can decode it.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        // A JSON array decodes to a list, so "[]" gives an empty list.
        return json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(BizAdSlotDto.serializer()), body)
    }

    /** Negocios de un distrito. */
    suspend fun bizList(
        accessToken: String,
        district: String,
        q: String? = null,
        limit: Int = 20,
        offset: Int = 0,
    ): List<BizBusinessDto> {
        val dist = java.net.URLEncoder.encode(district, "UTF-8")
        val path = buildString {
            append("/v1/biz/districts/").append(dist).append("/businesses")
            // Both paging values are always sent. For example, limit 20 and offset 40 ask for the
            // third page of 20.
            append("?limit=").append(limit).append("&offset=").append(offset)
            // A null or blank q is left out.
            if (!q.isNullOrBlank()) append("&q=").append(java.net.URLEncoder.encode(q, "UTF-8"))
        }
        val resp = client.request(baseUrl + path) {
            method = HttpMethod.Get
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(BizBusinessDto.serializer()), body)
    }

    /** Mis negocios (dueño autenticado). */
    suspend fun bizMine(accessToken: String): List<BizBusinessDto> {
        val resp = client.request(baseUrl + "/v1/biz/businesses/mine") {
            method = HttpMethod.Get
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(BizBusinessDto.serializer()), body)
    }

    /** Detalle de un negocio. */
    suspend fun bizGet(accessToken: String, id: String): BizBusinessDto {
        // id goes into the path unencoded, so it must not contain "/" or "?".
        val resp = client.request(baseUrl + "/v1/biz/businesses/$id") {
            method = HttpMethod.Get
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(BizBusinessDto.serializer(), body)
    }

    /** Crea un negocio (dueño autenticado). */
    suspend fun bizCreate(accessToken: String, body: BizCreateBody): BizBusinessDto {
        val resp = client.request(baseUrl + "/v1/biz/businesses") {
            method = HttpMethod.Post
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // This is named text because body is already the request parameter.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString(BizBusinessDto.serializer(), text)
    }

    /** Actualiza un negocio del dueño (edición parcial). */
    suspend fun bizPatch(accessToken: String, id: String, body: BizPatchBody): BizBusinessDto {
        val resp = client.request(baseUrl + "/v1/biz/businesses/$id") {
            method = HttpMethod.Patch
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString(BizBusinessDto.serializer(), text)
    }

}
