package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Suspend requests that delete or update school classrooms, save course and schedule data,
// and fetch the school's children. Each request sends a bearer token, and a non-success
// response is turned into an AuthException.
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {
    suspend fun schoolClassroomDelete(accessToken: String, classroomId: String) {
        val response = client.delete("$baseUrl/v1/classrooms/$classroomId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // Success returns nothing and the body is never read; it is read only to build the error.
        if (!response.status.isSuccess()) throw errorFrom(response, body = response.bodyAsText())
    }

    suspend fun schoolClassroomPatchStatus(
        accessToken: String,
        classroomId: String,
        status: String,
    ): SchoolClassroomDto {
        val response = client.patch("$baseUrl/v1/classrooms/$classroomId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            // The content type is set so the body object is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(SchoolClassroomStatusBody(status = status))
        }
        // The body is read before the status check so the same text goes to the error on failure
        // and to the decoder on success.
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body = raw)
        // A 2xx reply whose body doesn't match SchoolClassroomDto throws from the decoder, not as
        // an AuthException.
        return json.decodeFromString<SchoolClassroomDto>(raw)
    }

    suspend fun schoolCoursesBulk(
        accessToken: String,
        schoolId: String,
        body: SchoolCourseBulkBody,
    ): SchoolCourseBulkResultDto {
        val response = client.post("$baseUrl/v1/schools/$schoolId/courses/bulk") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body = raw)
        return json.decodeFromString<SchoolCourseBulkResultDto>(raw)
    }

    suspend fun schoolScheduleSave(
        accessToken: String,
        schoolId: String,
        body: SchoolScheduleBody,
    ): SchoolScheduleResultDto {
        val response = client.put("$baseUrl/v1/schools/$schoolId/schedule") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body = raw)
        return json.decodeFromString<SchoolScheduleResultDto>(raw)
    }

    suspend fun schoolChildren(accessToken: String): List<SchoolChildDto> {
        // No school id is sent here, unlike the other school calls; the token is the only
        // caller-specific input.
        val response = client.get("$baseUrl/v1/schools/mine/children") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body = raw)
        // An empty JSON array decodes to an empty list, not an error.
        return json.decodeFromString<List<SchoolChildDto>>(raw)
    }
}
