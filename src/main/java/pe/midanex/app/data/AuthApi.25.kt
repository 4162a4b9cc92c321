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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Suspend calls that fetch and submit attendance, course and material data from the remote API.
// Non-success responses are turned into an AuthException through errorFrom.
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient
) {
    suspend fun attendanceScan(
        accessToken: String,
        deviceId: String,
        scans: List<AttendanceScanItemBody>
    ): AttendanceScanResponseDto {
        // Every call sends the access token as a Bearer Authorization header, and there is no
        // unauthenticated path.
        val response = client.post("$baseUrl/v1/attendance/scan") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(AttendanceScanBody(deviceId = deviceId, scans = scans))
        }

        // The body is read before the status check so that errorFrom gets the server's error text
        // and the success path decodes that same string.
        val body = response.bodyAsText()
        return if (!response.status.isSuccess()) {
            // errorFrom returns the exception and this line throws it, so this branch yields no
            // value and the if-expression still types as the response DTO.
            throw errorFrom(response, body)
        } else {
            json.decodeFromString(AttendanceScanResponseDto.serializer(), body)
        }
    }

    suspend fun schoolAttendanceSummary(
        accessToken: String,
        schoolId: String,
        date: String? = null
    ): SchoolAttendanceSummaryDto {
        // A null date leaves the query string off entirely. A non-null date is appended exactly as
        // given, for example "?date=2024-05-01".
        val query = date?.let { "?date=$it" }.orEmpty()
        // schoolId is placed into the path as given, so it must be a single path segment.
        val response = client.get("$baseUrl/v1/schools/$schoolId/attendance/summary$query") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }

        val body = response.bodyAsText()
        return if (!response.status.isSuccess()) {
            throw errorFrom(response, body)
        } else {
            json.decodeFromString(SchoolAttendanceSummaryDto.serializer(), body)
        }
    }

    suspend fun classroomAttendance(
        accessToken: String,
        classroomId: String,
        date: String? = null
    ): ClassroomAttendanceDto {
        val query = date?.let { "?date=$it" }.orEmpty()
        val response = client.get("$baseUrl/v1/classrooms/$classroomId/attendance$query") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }

        val body = response.bodyAsText()
        return if (!response.status.isSuccess()) {
            throw errorFrom(response, body)
        } else {
            json.decodeFromString(ClassroomAttendanceDto.serializer(), body)
        }
    }

    suspend fun schoolCourses(accessToken: String, classroomId: String): List<SchoolCourseDto> {
        val response = client.get("$baseUrl/v1/classrooms/$classroomId/courses") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }

        val body = response.bodyAsText()
        return if (!response.status.isSuccess()) {
            throw errorFrom(response, body)
        } else {
            // The list endpoints decode the whole body with ListSerializer, so a success response
            // must be a JSON array. An empty array gives an empty list.
            json.decodeFromString(ListSerializer(SchoolCourseDto.serializer()), body)
        }
    }

    suspend fun schoolCourseCreate(
        accessToken: String,
        classroomId: String,
        name: String
    ): SchoolCourseDto {
        val response = client.post("$baseUrl/v1/classrooms/$classroomId/courses") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(SchoolCourseBody(name = name))
        }

        val body = response.bodyAsText()
        return if (!response.status.isSuccess()) {
            throw errorFrom(response, body)
        } else {
            json.decodeFromString(SchoolCourseDto.serializer(), body)
        }
    }

    suspend fun schoolMaterials(accessToken: String, courseId: String): List<SchoolMaterialDto> {
        val response = client.get("$baseUrl/v1/courses/$courseId/materials") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }

        val body = response.bodyAsText()
        return if (!response.status.isSuccess()) {
            throw errorFrom(response, body)
        } else {
            json.decodeFromString(ListSerializer(SchoolMaterialDto.serializer()), body)
        }
    }

}
