// Stand-in for the app's backend API (the real server is not available here): identity verification
// (/v1/verification/...). The user starts a request (with consent), then uploads the front and back of
// the DNI and a selfie through one-off upload slots (as in Media.kt); with the three in, the request
// goes to review ("pending"). There is no reviewer here, so a request stays pending.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private val documentTypes = listOf("dni_front", "dni_back", "selfie")

class VerificationRequest(val userId: String, var status: String = "draft", var rejectionReason: String? = null) {
    val documents = LinkedHashMap<String, String>() // type -> media key
}

@Serializable
data class VerificationDocumentOut(val type: String)

@Serializable
data class VerificationOut(
    val status: String,
    @SerialName("rejection_reason") val rejectionReason: String?,
    val documents: List<VerificationDocumentOut>,
)

@Serializable
data class VerificationUploadOut(val key: String, @SerialName("upload_url") val uploadUrl: String)

private fun VerificationRequest.toOut() = VerificationOut(status, rejectionReason, documents.keys.map { VerificationDocumentOut(it) })

/** The caller's request while documents may still be uploaded (draft, rejected, needs_more_info). */
private fun StandInState.openRequest(user: User): VerificationRequest {
    val request = verifications[user.id]
    if (request == null || request.status !in setOf("draft", "rejected", "needs_more_info"))
        fail(HttpStatusCode.Conflict, "VERIFICATION_NOT_OPEN", "Primero comienza la verificación.")
    return request
}

private fun requireDocumentType(type: String?): String =
    type?.takeIf { it in documentTypes } ?: badRequest("INVALID_DOCUMENT_TYPE", "Tipo de documento no válido.")

fun Route.verificationRoutes(state: StandInState) {

    get("/v1/verification/me") {
        val auth = call.requireAuth(state)
        val out = state.tx { state.verifications[auth.user.id]?.toOut() }
        if (out == null) call.respond(HttpStatusCode.NoContent) else call.respond(out)
    }

    // Body: { consent: true, consent_version }. An open or pending request is handed back as it is.
    post("/v1/verification/requests") {
        val auth = call.requireAuth(state)
        if (call.jsonBody().bool("consent") == false)
            badRequest("CONSENT_REQUIRED", "Debes aceptar el tratamiento de tus documentos.")
        val out = state.tx {
            val current = state.verifications[auth.user.id]
            if (current?.status == "approved") fail(HttpStatusCode.Conflict, "ALREADY_VERIFIED", "Tu identidad ya está verificada.")
            (current ?: VerificationRequest(auth.user.id).also { state.verifications[auth.user.id] = it }).toOut()
        }
        call.respond(out)
    }

    // Body: { type, content_type, size_bytes } — an image for one of the three documents.
    post("/v1/verification/documents/upload-url") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        requireDocumentType(b.str("type"))
        val contentType = b.str("content_type", "contentType")
        if (contentType?.trim()?.lowercase()?.startsWith("image/") != true)
            badRequest("INVALID_CONTENT_TYPE", "El documento debe ser una foto.")
        val out = state.tx {
            state.openRequest(auth.user)
            val slot = state.newUpload(auth.user.id, "verification", contentType, b.long("size_bytes", "sizeBytes"), call.publicBase())
            VerificationUploadOut(slot.key, slot.uploadUrl)
        }
        call.respond(out)
    }

    // Body: { type, key, content_type, size_bytes }. The three documents in send the request to review.
    post("/v1/verification/documents/confirm") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val type = requireDocumentType(b.str("type"))
        val key = b.str("key") ?: badRequest("MISSING_KEY", "Falta la clave del archivo (key).")
        val out = state.tx {
            val request = state.openRequest(auth.user)
            state.ownedUpload(key, auth.user.id).confirmed = true
            request.documents[type] = key
            if (documentTypes.all { it in request.documents }) {
                request.status = "pending"
                request.rejectionReason = null
            }
            request.toOut()
        }
        call.respond(out)
    }

}
