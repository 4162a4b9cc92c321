package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class AuthApi(
    private val baseUrl: String = "https://auth-api.example"
) {
    /**
     * Unknown server fields are ignored so that extra response keys don't fail decoding. Defaults
     * are encoded so that optional fields left at their defaults are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        // Ktor must not throw on non-2xx statuses, because each call reads the body first and
        // builds its own error from it with errorFrom.
        expectSuccess = false
    }

    // Plain OkHttp client, created on first use
    private val uploadClient by lazy { OkHttpClient() }

    /**
     * The address fields and birthDate default to null and are passed through as given.
     */
    suspend fun register(
        email: String?, password: String?, firstName: String?, lastName: String?,
        phoneE164: String?, deviceId: String?,
        region: String? = null, province: String? = null, district: String? = null,
        birthDate: String? = null
    ): TokenPairDto {
        val response = client.post("$baseUrl/v1/auth/register") {
            contentType(ContentType.Application.Json)
            setBody(RegisterBody(email, password, deviceId = deviceId,
                firstName = firstName, lastName = lastName, phoneE164 = phoneE164,
                birthDate = birthDate, region = region, province = province, district = district))
        }
        // The body is read as text before the status check so that the same text can feed either
        // errorFrom or decoding.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<TokenPairDto>(body)
    }

    suspend fun updateProfile(
        accessToken: String?, firstName: String?, lastName: String?,
        region: String?, province: String?, district: String?, password: String?
    ): UserDto {
        val response = client.patch("$baseUrl/me") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(UpdateProfileBody(firstName, lastName, region, province, district, password))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<UserDto>(body)
    }

    suspend fun changePassword(
        accessToken: String?, currentPassword: String?, newPassword: String?
    ): TokenPairDto {
        // On success this returns a new token pair rather than a user, so callers should replace
        // their stored tokens.
        val response = client.post("$baseUrl/me/password") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ChangePasswordBody(currentPassword, newPassword))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<TokenPairDto>(body)
    }

    suspend fun login(email: String?, phoneE164: String?, password: String?, deviceId: String?): TokenPairDto {
        val response = client.post("$baseUrl/v1/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginBody(email = email, phoneE164 = phoneE164, password = password,
                deviceId = deviceId))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<TokenPairDto>(body)
    }

    /**
     * No Authorization header is sent here; the refresh token travels only in the JSON body.
     */
    suspend fun refresh(refreshToken: String?): TokenPairDto {
        val response = client.post("$baseUrl/v1/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RefreshBody(refreshToken))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<TokenPairDto>(body)
    }

}
