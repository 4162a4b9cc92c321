package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

// Group call endpoints: start, join, query, moderate and leave calls over HTTP.
class AuthApi(
    private val baseUrl: String,
    private val json: Json,
    private val client: HttpClient,
) {

    suspend fun groupCallStart(
        accessToken: String,
        conversationId: String,
        kind: String,
    ): GroupCallJoinDto {
        // The response decodes to the same join payload as groupCallJoin, so callers handle both
        // results alike.
        val response = client.post("$baseUrl/v1/group-calls") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GroupCallStartBody(conversationId, kind))
        }
        // The body is read before the status check so errorFrom can use the server's error text.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(GroupCallJoinDto.serializer(), text)
    }

    suspend fun groupCallJoin(accessToken: String, callId: String): GroupCallJoinDto {
        // Joining sends no body; the call is identified only by the path.
        val response = client.post("$baseUrl/v1/group-calls/$callId/join") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(GroupCallJoinDto.serializer(), text)
    }

    suspend fun groupCallActive(
        accessToken: String,
        conversationId: String,
    ): GroupCallJoinDto? {
        val response = client.get("$baseUrl/v1/group-calls/active?conversation_id=$conversationId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // 204 means there is no active call in the conversation.
        return if (response.status == HttpStatusCode.NoContent) {
            null
        } else {
            // Only 204 maps to null. Any other 2xx must carry a call object, or decoding throws,
            // even when the body is empty.
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) throw errorFrom(response, text)
            json.decodeFromString(GroupCallJoinDto.serializer(), text)
        }
    }

    suspend fun groupCallParticipants(
        accessToken: String,
        callId: String,
    ): List<GroupCallParticipantDto> {
        val response = client.get("$baseUrl/v1/group-calls/$callId/participants") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // The response is a JSON array, and an empty array yields an empty list.
        return json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(
                GroupCallParticipantDto.serializer(),
            ),
            text,
        )
    }

    suspend fun groupCallAdmit(accessToken: String, callId: String, userId: String) {
        postNoContent("/v1/group-calls/$callId/participants/$userId/admit", accessToken)
    }

    suspend fun groupCallReject(accessToken: String, callId: String, userId: String) {
        postNoContent("/v1/group-calls/$callId/participants/$userId/reject", accessToken)
    }

    /** Changes a participant's role. */
    suspend fun groupCallRole(
        accessToken: String,
        callId: String,
        userId: String,
        role: String,
    ) {
        val response = client.post("$baseUrl/v1/group-calls/$callId/participants/$userId/role") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GroupCallRoleBody(role))
        }
        // The body is read only on failure, because a successful role change returns nothing this
        // method uses.
        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            throw errorFrom(response, text)
        }
    }

    /** Raises a hand in the call. */
    suspend fun groupCallRaiseHand(accessToken: String, callId: String) {
        postNoContent("/v1/group-calls/$callId/hand", accessToken)
    }

    /** Mutes every participant. */
    suspend fun groupCallMuteAll(accessToken: String, callId: String) {
        postNoContent("/v1/group-calls/$callId/mute-all", accessToken)
    }

    suspend fun groupCallLeave(accessToken: String, callId: String) {
        postNoContent("/v1/group-calls/$callId/leave", accessToken)
    }

    suspend fun groupCallEnd(accessToken: String, callId: String) {
        postNoContent("/v1/group-calls/$callId/end", accessToken)
    }

    /// Applies a moderation action, named by the last path segment, to a participant.
    suspend fun groupCallModerate(
        accessToken: String,
        callId: String,
        userId: String,
        action: String,
    ) {
        // The action becomes a raw path segment, so "admit" or "reject" reach the same endpoints
        // as groupCallAdmit and groupCallReject.
        postNoContent("/v1/group-calls/$callId/participants/$userId/$action", accessToken)
    }

}
