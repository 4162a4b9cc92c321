package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Each call sends the access token as a Bearer header, throws errorFrom's result on any status
 * outside 200..299, and decodes only successful bodies with the injected json. Paths are appended
 * to baseUrl as they stand, so a baseUrl ending in "/" gives "//v1/...".
 */
class AuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
    private val json: Json,
) {

    suspend fun schoolMaterialLink(
        accessToken: String,
        courseId: String,
        title: String,
        url: String,
    ): SchoolCourseDto {
        val response = client.post("$baseUrl/v1/courses/$courseId/materials/link") {
            headers { append(HttpHeaders.Authorization, "Bearer $accessToken") }
            contentType(ContentType.Application.Json)
            setBody(SchoolMaterialLinkBody(title, url))
        }
        // The body is read before the status check so the error path can hand the same text to
        // errorFrom.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(SchoolCourseDto.serializer(), text)
    }

    /**
     * The String parameter contentType does not hide the builder's contentType call below; the
     * parameter only goes into the body.
     */
    suspend fun schoolMaterialUploadUrl(
        accessToken: String,
        courseId: String,
        title: String,
        contentType: String,
        sizeBytes: Long,
    ): SchoolMaterialUploadDto {
        val response = client.post("$baseUrl/v1/courses/$courseId/materials/upload-url") {
            headers { append(HttpHeaders.Authorization, "Bearer $accessToken") }
            contentType(ContentType.Application.Json)
            setBody(SchoolMaterialUploadBody(contentType, sizeBytes, title))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(SchoolMaterialUploadDto.serializer(), text)
    }

    suspend fun schoolMaterialConfirm(
        accessToken: String,
        courseId: String,
        key: String,
        title: String,
    ): SchoolCourseDto {
        val response = client.post("$baseUrl/v1/courses/$courseId/materials/confirm") {
            headers { append(HttpHeaders.Authorization, "Bearer $accessToken") }
            contentType(ContentType.Application.Json)
            setBody(SchoolMaterialConfirmBody(key, title))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(SchoolCourseDto.serializer(), text)
    }

    suspend fun schoolAssignments(
        accessToken: String,
        courseId: String,
    ): List<SchoolAssignmentDto> {
        // A JSON array is expected; "[]" yields an empty list.
        val response = client.get("$baseUrl/v1/courses/$courseId/assignments") {
            headers { append(HttpHeaders.Authorization, "Bearer $accessToken") }
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ListSerializer(SchoolAssignmentDto.serializer()), text)
    }

    suspend fun schoolAssignmentCreate(
        accessToken: String,
        courseId: String,
        title: String,
        instructions: String,
        dueAt: String,
    ): SchoolCourseDto {
        // Success returns the course, not the new assignment. dueAt is sent unchanged, with no
        // format check here.
        val response = client.post("$baseUrl/v1/courses/$courseId/assignments") {
            headers { append(HttpHeaders.Authorization, "Bearer $accessToken") }
            contentType(ContentType.Application.Json)
            setBody(SchoolAssignmentBody(title, instructions, dueAt))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(SchoolCourseDto.serializer(), text)
    }

}
