package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Every call sends the token as a Bearer header. A non-2xx status throws whatever errorFrom builds
 * from the response and its body text.
 */
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    /** Bytes del PDF de un cierre de caja (descarga autenticada vía Ktor client). */
    suspend fun cashClosePdf(accessToken: String, closeId: String): ByteArray {
        // closeId is inserted into the path as given, so it must form a single path segment.
        val response = client.get("$baseUrl/v1/cash/closes/$closeId/pdf") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The success path reads raw bytes, so the PDF is never decoded as text. Only the failure
        // path reads the body as text for errorFrom.
        if (response.status.isSuccess()) return response.readBytes()
        throw errorFrom(response, response.bodyAsText())
    }

    /** Lista los recordatorios de un aula. */
    suspend fun classroomReminders(accessToken: String, classroomId: String): ClassroomReminderListDto {
        val response = client.get("$baseUrl/v1/classrooms/$classroomId/reminders") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so the same text serves either the error or the
        // decode.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // Decoding uses the injected json instance, so its settings decide how unexpected fields
        // are handled.
        return json.decodeFromString(ClassroomReminderListDto.serializer(), text)
    }

    /** Envía recordatorios de un aula según [scope]; [studentId] es opcional. */
    suspend fun classroomReminderSend(
        accessToken: String,
        classroomId: String,
        scope: String,
        studentId: String? = null,
    ): ClassroomReminderResultDto {
        val response = client.post("$baseUrl/v1/classrooms/$classroomId/reminders") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            // The JSON content type is set before setBody so the body object is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(ClassroomReminderBody(scope = scope, studentId = studentId))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ClassroomReminderResultDto.serializer(), text)
    }

    /** Cola de espera de una sesión de clase */
    suspend fun classSessionWaiting(accessToken: String, sessionId: String): ClassWaitingDto {
        val response = client.get("$baseUrl/v1/class-sessions/$sessionId/waiting") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ClassWaitingDto.serializer(), text)
    }

    /** Admite o rechaza a un participante de una sesión de clase */
    suspend fun classSessionDecide(accessToken: String, sessionId: String, userId: String, admit: Boolean) {
        // The flag picks the last path segment: true posts to admit, false to reject.
        val action = if (admit) "admit" else "reject"
        postNoContent("/v1/class-sessions/$sessionId/participants/$userId/$action", accessToken)
    }

    /** Entregas de una tarea */
    suspend fun assignmentSubmissions(accessToken: String, assignmentId: String): AssignmentSubmissionsDto {
        val response = client.get("$baseUrl/v1/assignments/$assignmentId/submissions") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(AssignmentSubmissionsDto.serializer(), text)
    }

    /** Pide la URL de subida para la entrega de una tarea */
    suspend fun assignmentSubmissionUploadUrl(
        accessToken: String,
        assignmentId: String,
        studentId: String,
        contentType: String,
        sizeBytes: Long,
        fileName: String,
    ): SubmissionUploadDto {
        val response = client.post("$baseUrl/v1/assignments/$assignmentId/submissions/upload-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                SubmissionUploadBody(
                    studentId = studentId,
                    contentType = contentType,
                    sizeBytes = sizeBytes,
                    fileName = fileName,
                )
            )
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(SubmissionUploadDto.serializer(), text)
    }

}
