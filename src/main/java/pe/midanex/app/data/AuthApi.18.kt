package pe.midanex.app.data

import io.ktor.client.HttpClient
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
 * Every call sends the access token as a Bearer header and returns the decoded DTO only on a 2xx
 * status. Any other status throws whatever errorFrom builds.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    suspend fun schoolDocumentUploadUrl(
        accessToken: String,
        schoolId: String,
        contentType: String,
        sizeBytes: Long,
    ): SchoolDocumentUploadDto {
        val response = client.post("$baseUrl/v1/schools/$schoolId/documents/upload-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // The document's own type and size travel inside the JSON body. The request itself
            // stays application/json.
            setBody(SchoolDocumentUploadBody(contentType = contentType, sizeBytes = sizeBytes))
        }
        // The body is read before the status check so a failed call can hand the server's text to
        // errorFrom. On success the same string is decoded.
        val responseBody = response.bodyAsText()
        // isSuccess covers only 200..299, so a 3xx reaching here also throws.
        if (!response.status.isSuccess()) throw errorFrom(response, responseBody)
        // A 2xx body that doesn't match the DTO still fails here with a serialization exception.
        return json.decodeFromString<SchoolDocumentUploadDto>(responseBody)
    }

    suspend fun schoolDocumentConfirm(
        accessToken: String,
        schoolId: String,
        key: String,
    ): SchoolDto {
        val response = client.post("$baseUrl/v1/schools/$schoolId/documents/confirm") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(SchoolDocumentConfirmBody(key = key))
        }
        val responseBody = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, responseBody)
        return json.decodeFromString<SchoolDto>(responseBody)
    }

    suspend fun schoolSubmit(accessToken: String, schoolId: String): SchoolDto {
        // No body is sent, so no content type is set.
        val response = client.post("$baseUrl/v1/schools/$schoolId/submit") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val responseBody = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, responseBody)
        return json.decodeFromString<SchoolDto>(responseBody)
    }

    suspend fun schoolClassroomCreate(
        accessToken: String,
        schoolId: String,
        body: SchoolClassroomBody?,
    ): SchoolClassroomDto {
        val response = client.post("$baseUrl/v1/schools/$schoolId/classrooms") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val responseBody = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, responseBody)
        return json.decodeFromString<SchoolClassroomDto>(responseBody)
    }

    // Bulk-create classrooms in one call.
    suspend fun schoolClassroomsBulk(
        accessToken: String,
        schoolId: String,
        body: SchoolClassroomBulkBody?,
    ): SchoolClassroomBulkResultDto {
        val response = client.post("$baseUrl/v1/schools/$schoolId/classrooms/bulk") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val responseBody = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, responseBody)
        return json.decodeFromString<SchoolClassroomBulkResultDto>(responseBody)
    }

}
