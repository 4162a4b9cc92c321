package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Cliente de la API. Los errores HTTP se mapean a [AuthException].
 */
class AuthApi(
    baseUrl: String = AppConfig.API_BASE_URL,
    client: HttpClient? = null,
) {
    /**
     * The trailing slash is dropped because every path starts with "/". A base ending in "/" would
     * otherwise produce "//v1/...".
     */
    private val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * Unknown server fields are ignored so that extra response keys don't fail decoding. Defaults
     * are encoded so that optional fields left at their defaults are still sent. With
     * explicitNulls off, null properties are left out of request bodies, and missing nullable
     * fields decode as null.
     */
    private val json: Json = Json {
        // Extra fields sent by the server are ignored instead of failing decoding.
        ignoreUnknownKeys = true
        // With explicitNulls off, a missing nullable field decodes as null.
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * An injected client is used as is and must have JSON content negotiation installed, or
     * setBody with the body objects below cannot serialize them. The default client is given the
     * same json so request bodies and response parsing share one configuration.
     * This must come after the trimmed baseUrl and json are assigned, because the default client
     * is built from them.
     */
    private val client: HttpClient = client ?: defaultHttpClient(this.baseUrl, json)

    // Plain OkHttp client, created on first use
    internal val uploadClient by lazy { OkHttpClient() }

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

    suspend fun login(email: String?, phoneE164: String?, password: String, deviceId: String?): TokenPairDto {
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
    suspend fun refresh(refreshToken: String): TokenPairDto {
        val response = client.post("$baseUrl/v1/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RefreshBody(refreshToken))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<TokenPairDto>(body)
    }

    /** Inicio de sesión con Google → sesión o 428 (perfil requerido). */
    suspend fun googleSignIn(body: GoogleSignInBody): GoogleSignInResult {
        val r = client.post("$baseUrl/v1/auth/google") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The body is read once, before branching, because both the error path and the decoded
        // result need it.
        val txt = r.bodyAsText()
        return when {
            // 428 is tested before the success check because it is not a 2xx status. Swapping the
            // order would throw instead of returning ProfileRequired.
            r.status.value == 428 -> GoogleSignInResult.ProfileRequired(
                json.decodeFromString<GoogleProfileRequiredDto>(txt)
            )
            !r.status.isSuccess() -> throw errorFrom(r, txt)
            else -> GoogleSignInResult.Session(json.decodeFromString<TokenPairDto>(txt))
        }
    }

    suspend fun me(accessToken: String): UserDto {
        // A 401 takes the same errorFrom path as any other non-2xx status. No token refresh
        // happens here.
        val r = client.get("$baseUrl/me") { header(HttpHeaders.Authorization, "Bearer $accessToken") }
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<UserDto>(txt)
    }

    suspend fun legalConsent(): LegalConsentDto {
        val r = client.get("$baseUrl/v1/legal/consent")
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<LegalConsentDto>(txt)
    }

    suspend fun acceptConsent(accessToken: String, version: String) {
        val r = client.post("$baseUrl/me/consent") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ConsentBody(version))
        }
        // The body is read only on failure, to build the error.
        if (!r.status.isSuccess()) throw errorFrom(r, r.bodyAsText())
    }

    /** Configuración remota de la app. */
    suspend fun appConfig(accessToken: String): AppConfigDto {
        val r = client.get("$baseUrl/v1/app-config") { header(HttpHeaders.Authorization, "Bearer $accessToken") }
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<AppConfigDto>(txt)
    }

    /**
     * The response status is never checked, so a rejected refresh token does not throw here.
     * Transport errors still propagate.
     */
    suspend fun logout(refreshToken: String) {
        client.post("$baseUrl/v1/auth/logout") {
            contentType(ContentType.Application.Json)
            setBody(RefreshBody(refreshToken))
        }
    }

    /** Inicia la verificación telefónica del número. */
    suspend fun startPhoneVerification(accessToken: String, phoneE164: String): PhoneStartResult {
        val r = client.post("$baseUrl/v1/auth/phone/start") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(PhoneStartBody(phoneE164))
        }
        val txt = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, txt)
        return json.decodeFromString<PhoneStartResult>(txt)
    }

    /*
     * Every authenticated call sends the token as "Bearer". Any non-2xx status throws the result of
     * errorFrom instead of returning.
     */
    /**
     * Verifica el SMS de un usuario YA autenticado. Devuelve el perfil
     * recién verificado. Se manda SIEMPRE en formato E.164 (+51…).
     */
    suspend fun verifyPhone(accessToken: String, phoneE164: String, code: String): UserDto {
        val response = client.post("${baseUrl}/v1/auth/phone/verify") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(PhoneVerifyBody(phoneE164, code))
        }
        // The body is read before the status check so the thrown error can carry the server's
        // text.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(UserDto.serializer(), body)
    }

    /** Lista las sesiones activas del dueño. */
    suspend fun listSessions(accessToken: String): List<SessionDto> {
        val response = client.get("${baseUrl}/me/sessions") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // The body must be a JSON array; an empty array yields an empty list.
        return json.decodeFromString(ListSerializer(SessionDto.serializer()), body)
    }

    /** Cierra remotamente una sesión. */
    suspend fun revokeSession(accessToken: String, sessionId: String) {
        val response = client.delete("${baseUrl}/me/sessions/$sessionId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read only on failure, because a successful revoke returns nothing that is
        // used.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    // --- Ubigeo Perú (público) ---------------------------------------

    suspend fun geoDepartments(): List<GeoItem> = geoList("/v1/geo/departments")
    suspend fun geoProvinces(departmentId: String): List<GeoItem> =
        geoList("/v1/geo/provinces?department_id=$departmentId")

    suspend fun geoDistricts(provinceId: String): List<GeoItem> =
        geoList("/v1/geo/districts?province_id=$provinceId")

    // --- Foto de perfil (autenticado) --------------------------------

    /** Pide una URL de subida. */
    suspend fun requestUploadUrl(
        accessToken: String,
        contentType: String,
        sizeBytes: Long,
        kind: String = "avatar",
    ): UploadUrlDto {
        val response = client.post("${baseUrl}/v1/media/upload-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(UploadUrlBody(contentType, sizeBytes, kind))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(UploadUrlDto.serializer(), body)
    }

    /**
     * Sube los bytes a la URL dada, fuera del hilo principal.
     * [onProgress] recibe el avance de la subida.
     */
    suspend fun putBytes(
        url: String,
        bytes: ByteArray,
        mimeType: String,
        onProgress: ((Int) -> Unit)? = null,
    ) {
        // The byte upload runs on the IO dispatcher, whatever dispatcher the caller is on.
        withContext(Dispatchers.IO) {
            // No bearer header is added here, and the url is used exactly as given, not joined to
            // baseUrl.
            val response = client.put(url) {
                // Cuerpo de tamaño conocido con el tipo indicado
                setBody(ByteArrayContent(bytes, ContentType.parse(mimeType)))
                // total is checked before dividing so an unknown or zero length never divides by
                // zero; for example, 512 of 2048 bytes sent gives 25.
                onUpload { sent, total ->
                    if (total != null && total > 0) onProgress?.invoke((sent * 100 / total).toInt())
                }
            }
            // A non-2xx status throws, so a caller that returns normally had every byte accepted.
            if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
        }
    }

    /** Confirma la subida. */
    suspend fun confirmUpload(accessToken: String, key: String): MediaObjectDto {
        val response = client.post("${baseUrl}/v1/media/confirm") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(AvatarBody(key))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(MediaObjectDto.serializer(), body)
    }

    /*
     * Every call sends the token as a Bearer header, reads the whole body as text, throws errorFrom on
     * any non-2xx status and otherwise decodes that text as JSON into the declared return type.
     */
    suspend fun updateAvatar(accessToken: String, key: String?): UserDto {
        val response = client.patch("$baseUrl/me/avatar") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(AvatarBody(key))
        }

        // The body is read before the status check so the text of a failed response can go into
        // the thrown error.
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    // -------- Chat --------

    suspend fun chatConversations(
        accessToken: String,
        archived: Boolean = false,
    ): List<ChatConversationDto> {
        // When archived is false the parameter is left out rather than sent as false.
        val q = if (archived) "?archived=true" else ""
        val response = client.get("$baseUrl/v1/chat/conversations$q") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatSearch(
        accessToken: String,
        query: String,
        limit: Int = 20,
    ): ChatSearchDto {
        // URLEncoder uses form encoding, so a space becomes "+" and characters such as & or # in
        // the query cannot split or end the query string; limit is an Int and needs no encoding.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val response = client.get("$baseUrl/v1/chat/search?q=$encoded&limit=$limit") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatCreateConversation(
        accessToken: String,
        peerUserId: String,
    ): ChatConversationDto {
        val response = client.post("$baseUrl/v1/chat/conversations") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateConversationBody(peerUserId))
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatCreateGroup(
        accessToken: String,
        title: String,
        memberIds: List<String>,
        description: String? = null,
    ): ChatConversationDto {
        val response = client.post("$baseUrl/v1/chat/groups") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateGroupBody(title, memberIds, description))
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatGroup(
        accessToken: String,
        conversationId: String,
    ): ChatConversationDto {
        val response = client.get("$baseUrl/v1/chat/groups/$conversationId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    suspend fun chatAddGroupMembers(
        accessToken: String,
        conversationId: String,
        userIds: List<String>,
    ): ChatConversationDto {
        val bodyText = client.post("$baseUrl/v1/chat/groups/$conversationId/members") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(AddGroupMembersBody(userIds))
        }.run {
            // The body is read before the status check so that errorFrom gets the server's error
            // text along with the response. Non-2xx statuses throw, so only success bodies reach
            // the decode step.
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        // Decoding uses this class's json instance. The request body was serialized by the
        // client's own content negotiation, so the two settings can differ. A success body that
        // doesn't match the type throws a serialization exception here.
        return json.decodeFromString(bodyText)
    }

    suspend fun chatLeaveGroup(accessToken: String, conversationId: String) =
        postNoContent("/v1/chat/groups/$conversationId/leave", accessToken)

    /**
     * Both fields default to null so that one call can change the title alone, the description
     * alone, or both.
     */
    suspend fun chatUpdateGroup(
        accessToken: String,
        conversationId: String,
        title: String? = null,
        description: String? = null,
    ): ChatConversationDto {
        val bodyText = client.patch("$baseUrl/v1/chat/groups/$conversationId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(UpdateGroupBody(title, description))
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatRemoveGroupMember(
        accessToken: String,
        conversationId: String,
        userId: String,
    ): ChatConversationDto {
        // No content type is set because this request sends no body.
        val bodyText = client.delete("$baseUrl/v1/chat/groups/$conversationId/members/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatSetGroupRole(
        accessToken: String,
        conversationId: String,
        userId: String,
        role: String,
    ): ChatConversationDto {
        val bodyText = client.patch("$baseUrl/v1/chat/groups/$conversationId/members/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // The role is sent exactly as given, with no check in this method.
            setBody(UpdateGroupRoleBody(role))
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatTransferGroup(
        accessToken: String,
        conversationId: String,
        userId: String,
    ): ChatConversationDto {
        val bodyText = client.post("$baseUrl/v1/chat/groups/$conversationId/transfer") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(TransferGroupBody(userId))
        }.run {
            val t = bodyAsText()
            if (status.isSuccess()) t else throw errorFrom(this, t)
        }
        return json.decodeFromString(bodyText)
    }

    suspend fun chatDeleteGroup(accessToken: String, conversationId: String) =
        deleteNoContent("/v1/chat/groups/$conversationId", accessToken)

    /*
     * Each call sends accessToken as a bearer token, throws the result of errorFrom on any non-2xx
     * status, and otherwise decodes the body with json.
     */
    suspend fun chatCreateGroupInvite(
        accessToken: String,
        conversationId: String,
    ): GroupInviteDto {
        val response = client.post("$baseUrl/v1/chat/groups/$conversationId/invites") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(CreateGroupInviteBody())
        }
        // The body is read before the status check so that errorFrom gets the server's text on
        // failure as well.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<GroupInviteDto>(body)
    }

    suspend fun chatRevokeGroupInvite(
        accessToken: String,
        conversationId: String,
        inviteId: String,
    ) {
        deleteNoContent("/v1/chat/groups/$conversationId/invites/$inviteId", accessToken)
    }

    suspend fun chatJoinGroup(accessToken: String, code: String): JoinGroupResultDto {
        val response = client.post("$baseUrl/v1/chat/groups/join") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(JoinGroupBody(code))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<JoinGroupResultDto>(body)
    }

    suspend fun chatJoinRequests(
        accessToken: String,
        conversationId: String,
    ): List<GroupJoinRequestDto> {
        val response = client.get("$baseUrl/v1/chat/groups/$conversationId/join-requests") {
            bearerAuth(accessToken)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // The body must be a JSON array; an empty array yields an empty list, not an error.
        return json.decodeFromString(ListSerializer(GroupJoinRequestDto.serializer()), body)
    }

    suspend fun chatRespondJoinRequest(
        accessToken: String,
        conversationId: String,
        requestId: String,
        action: String,
    ): ChatConversationDto {
        val response = client.post("$baseUrl/v1/chat/groups/$conversationId/join-requests/$requestId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // action is passed through as given; this class does not check its value.
            setBody(RespondJoinRequestBody(action))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<ChatConversationDto>(body)
    }

    // Chat messages; `before` is an optional paging cursor.

    suspend fun chatMessages(
        accessToken: String,
        conversationId: String,
        before: String? = null,
        limit: Int = 30,
    ): List<ChatMessageDto> {
        val query = buildString {
            append("/v1/chat/conversations/$conversationId/messages?limit=$limit")
            // With no cursor only limit is sent, e.g. "?limit=30"; with one it becomes
            // "?limit=30&before=<cursor>".
            if (before != null) append("&before=$before")
        }
        val response = client.get("$baseUrl$query") {
            bearerAuth(accessToken)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(ListSerializer(ChatMessageDto.serializer()), body)
    }

    suspend fun chatEditMessage(accessToken: String, messageId: String, body: String): ChatMessageDto {
        val response = client.patch("$baseUrl/v1/chat/messages/$messageId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(UpdateMessageBody(body))
        }
        // The body is read once, before the status check, so the same text serves the error path
        // and decoding.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<ChatMessageDto>(text)
    }

    // The response body is decoded as a JSON array of reactions, not a single message.
    suspend fun chatReact(accessToken: String, messageId: String, emoji: String): List<ChatReactionDto> {
        val response = client.post("$baseUrl/v1/chat/messages/$messageId/reactions") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ReactionBody(emoji))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<List<ChatReactionDto>>(text)
    }

    suspend fun chatSetArchived(accessToken: String, conversationId: String, archived: Boolean) {
        val response = client.patch("$baseUrl/v1/chat/conversations/$conversationId/archive") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ArchiveBody(archived))
        }
        // The body is read only to build the error; a successful response is discarded.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    suspend fun chatClearHistory(accessToken: String, conversationId: String) {
        deleteNoContent("/v1/chat/conversations/$conversationId/messages", accessToken)
    }

    suspend fun chatDeleteConversation(accessToken: String, conversationId: String) {
        deleteNoContent("/v1/chat/conversations/$conversationId", accessToken)
    }

    suspend fun chatPresence(accessToken: String, userId: String): ChatPresenceDto {
        val response = client.get("$baseUrl/v1/chat/presence/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<ChatPresenceDto>(text)
    }

    // Unlike the other calls, this request carries no Authorization header.
    @Throws(AuthException::class)
    suspend fun callConfig(): CallConfigDto {
        val response = client.get("$baseUrl/v1/calls/config")
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<CallConfigDto>(text)
    }

    @Throws(AuthException::class)
    suspend fun callActive(accessToken: String): CallActiveDto {
        val response = client.get("$baseUrl/v1/calls/active") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<CallActiveDto>(text)
    }

    // Call REST endpoints.

    suspend fun callHistory(accessToken: String, limit: Int): List<CallDto> {
        val r = client.get("$baseUrl/v1/calls/history?limit=$limit") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        // The history endpoint returns a bare JSON array, so it is decoded as a list rather than a
        // wrapper object.
        return json.decodeFromString(ListSerializer(CallDto.serializer()), body)
    }

    suspend fun callStart(accessToken: String, conversationId: String, kind: String): CallCredentialsDto {
        val r = client.post("$baseUrl/v1/chat/conversations/$conversationId/calls") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(StartCallBody(kind))
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallCredentialsDto.serializer(), body)
    }

    suspend fun callGet(accessToken: String, callId: String): CallDto {
        val r = client.get("$baseUrl/v1/calls/$callId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallDto.serializer(), body)
    }

    suspend fun callAccept(accessToken: String, callId: String): CallCredentialsDto {
        val r = client.post("$baseUrl/v1/calls/$callId/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallCredentialsDto.serializer(), body)
    }

    suspend fun callReject(accessToken: String, callId: String): CallDto {
        val r = client.post("$baseUrl/v1/calls/$callId/reject") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallDto.serializer(), body)
    }

    suspend fun callEnd(accessToken: String, callId: String): CallDto {
        val r = client.post("$baseUrl/v1/calls/$callId/end") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = r.bodyAsText()
        if (!r.status.isSuccess()) throw errorFrom(r, body)
        return json.decodeFromString(CallDto.serializer(), body)
    }

    // Group call endpoints: start, join, query, moderate and leave calls over HTTP.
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

    /*
     * Every call sends the token as a Bearer header and throws on any non-2xx status.
     */
    // --- Status -----------------------------------------------------------

    suspend fun statusFeed(accessToken: String): StatusFeedDto {
        val response = client.get("$baseUrl/v1/status/feed") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so the same text is passed to errorFrom on
        // failure and decoded on success.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(StatusFeedDto.serializer(), text)
    }

    suspend fun statusMine(accessToken: String): List<StatusDto> {
        val response = client.get("$baseUrl/v1/status/me") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(StatusDto.serializer()), text)
    }

    suspend fun statusUser(accessToken: String, userId: String): List<StatusDto> {
        val response = client.get("$baseUrl/v1/status/user/$userId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(StatusDto.serializer()), text)
    }

    suspend fun statusCreate(
        accessToken: String,
        kind: String,
        body: String?,
        backgroundColor: String? = null,
        mediaKey: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        mediaDurationMs: Int? = null,
    ): StatusDto {
        val response = client.post("$baseUrl/v1/status") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                CreateStatusBody(
                    kind = kind,
                    body = body,
                    backgroundColor = backgroundColor,
                    mediaKey = mediaKey,
                    mediaWidth = mediaWidth,
                    mediaHeight = mediaHeight,
                    mediaDurationMs = mediaDurationMs,
                )
            )
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(StatusDto.serializer(), text)
    }

    suspend fun statusGet(accessToken: String, statusId: String): StatusDto {
        val response = client.get("$baseUrl/v1/status/$statusId") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(StatusDto.serializer(), text)
    }

    /**
     * Image status creation: requests an upload URL, PUTs the bytes,
     * confirms the key, then creates the status referencing it.
     */
    suspend fun statusCreateImage(
        accessToken: String,
        bytes: ByteArray,
        width: Int,
        height: Int,
        body: String? = null,
    ): StatusDto {
        // The upload slot is requested with kind "chat", while the status created below uses kind
        // "image"; the two values are separate.
        val upload = requestUploadUrl(
            accessToken = accessToken,
            contentType = "image/jpeg",
            sizeBytes = bytes.size.toLong(),
            kind = "chat",
        )
        // This uses the same content type declared in the upload request, so both calls describe
        // the bytes the same way.
        putBytes(upload.uploadUrl, bytes, "image/jpeg")
        val key = upload.key
        // Confirming happens before statusCreate, so the status only references a key whose bytes
        // were already PUT.
        confirmUpload(accessToken, key)
        return statusCreate(
            accessToken = accessToken,
            kind = "image",
            body = body,
            mediaKey = key,
            mediaWidth = width,
            mediaHeight = height,
        )
    }

    /*
     * Every call sends the access token as a Bearer header, and any non-2xx response throws the result
     * of errorFrom.
     */
    suspend fun statusCreateVideo(
        accessToken: String, bytes: ByteArray, mimeType: String,
        width: Int, height: Int, durationMs: Int, body: String?,
    ): StatusDto {
        // Steps run in order and each must succeed before the next: reserve an upload slot, PUT
        // the bytes, confirm, then create the status. A failure at any step throws, so no status
        // is created.
        val upload = requestUploadUrl(accessToken, mimeType, bytes.size.toLong(), "chat")
        putBytes(upload.uploadUrl, bytes, mimeType)
        confirmUpload(accessToken, upload.key)
        // mediaKey gets the upload key, not the presigned upload URL.
        return statusCreate(accessToken, "video", body = body, mediaKey = upload.key, mediaWidth = width, mediaHeight = height, mediaDurationMs = durationMs)
    }

    suspend fun statusView(accessToken: String, statusId: String) =
        postNoContent("/v1/status/$statusId/view", accessToken)

    suspend fun statusDelete(accessToken: String, statusId: String) =
        deleteNoContent("/v1/status/$statusId", accessToken)

    suspend fun statusViews(accessToken: String, statusId: String): List<StatusViewDto> {
        val response = client.request("$baseUrl/v1/status/$statusId/views") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            method = HttpMethod.Get
        }
        // The body is read before the status check so errorFrom receives the server's error text.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // An empty JSON array decodes to an empty list.
        return json.decodeFromString(ListSerializer(StatusViewDto.serializer()), text)
    }

    suspend fun statusComments(accessToken: String, statusId: String): List<StatusCommentDto> {
        val response = client.request("$baseUrl/v1/status/$statusId/comments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            method = HttpMethod.Get
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ListSerializer(StatusCommentDto.serializer()), text)
    }

    suspend fun statusComment(accessToken: String, statusId: String, body: String): StatusCommentDto {
        val response = client.request("$baseUrl/v1/status/$statusId/comments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(StatusCommentBody(body))
            method = HttpMethod.Post
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // The status is checked first, so an error body is never parsed as a comment.
        return json.decodeFromString(StatusCommentDto.serializer(), text)
    }

    suspend fun statusReport(accessToken: String, statusId: String, reason: String) {
        val response = client.request("$baseUrl/v1/status/$statusId/report") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(StatusReportBody(reason))
            method = HttpMethod.Post
        }
        // The response body is only read when the report was rejected
        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            throw errorFrom(response, text)
        }
    }

    /*
     * The default Json ignores unknown keys, so extra fields in a server response do not fail
     * decoding.
     */
    // ─── Guardian endpoints (tutor) ───────────────────────────────────────────

    suspend fun guardianInvite(accessToken: String, contact: String): GuardianInviteDto {
        val response = client.post("$baseUrl/v1/guardians/invite") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GuardianInviteBody(contact = contact))
        }
        // The body is read before the status check so errorFrom gets the server's error text as
        // well as the response.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // Only 2xx bodies reach decoding; a body that does not match the DTO throws from
        // decodeFromString.
        return json.decodeFromString(GuardianInviteDto.serializer(), body)
    }

    suspend fun guardianAccept(
        accessToken: String,
        code: String? = null,
        linkId: String? = null,
    ): GuardianAcceptDto {
        val response = client.post("$baseUrl/v1/guardians/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // Both code and linkId are optional and default to null; the request is sent even when
            // both are null.
            setBody(GuardianAcceptBody(code = code, linkId = linkId))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(GuardianAcceptDto.serializer(), body)
    }

    suspend fun guardianRevoke(accessToken: String, minorId: String?) {
        val response = client.post("$baseUrl/v1/guardians/revoke") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GuardianRevokeBody(minorId = minorId))
        }
        // El cuerpo solo se lee cuando hay error.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    /** Con `policy = null` el PATCH va sin cuerpo; devuelve la política que responde el servidor. */
    suspend fun guardianPolicy(
        accessToken: String,
        minorId: String,
        policy: GuardianPolicyDto?,
    ): GuardianPolicyDto {
        // minorId is URL-encoded because it sits in the query string, so a value holding "&", "="
        // or spaces cannot split or add parameters.
        val response = client.patch("$baseUrl/v1/guardians/policy?minor_id=${minorId.encodeURLParameter()}") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(policy)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(GuardianPolicyDto.serializer(), body)
    }

    /** GET /v1/guardians/me. */
    suspend fun guardianMe(accessToken: String): GuardianMeDto {
        // GET sends no body, so no content type is set.
        val response = client.get("$baseUrl/v1/guardians/me") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(GuardianMeDto.serializer(), body)
    }

    /*
     * Every call sends the token as a Bearer header, throws errorFrom's result on any non-2xx status,
     * and decodes the body with the given Json.
     */
    suspend fun guardianConfirm(
        accessToken: String,
        linkId: String?,
        confirmed: Boolean,
    ): GuardianConfirmDto {
        val response = client.post("$baseUrl/v1/guardians/confirm") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(GuardianConfirmBody(linkId, confirmed))
        }
        // The body is read before the status check so that a failed call can hand the server's
        // text to errorFrom.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // A 2xx body that does not match the DTO throws from decodeFromString instead of returning
        // a partial result.
        return json.decodeFromString(GuardianConfirmDto.serializer(), text)
    }

    suspend fun guardianNotices(accessToken: String): GuardianNoticesDto {
        val response = client.get("$baseUrl/v1/guardians/notices") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(GuardianNoticesDto.serializer(), text)
    }

    // ---- Verification ----

    // Returns null when the server answers 204 No Content.
    suspend fun verificationMe(accessToken: String): VerificationDto? {
        val response = client.get("$baseUrl/v1/verification/me") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // 204 already passes isSuccess(), so this check has to come before the body is read and
        // decoded; an empty body would make decodeFromString throw.
        if (response.status == HttpStatusCode.NoContent) return null
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationDto.serializer(), text)
    }

    suspend fun verificationCreate(accessToken: String): VerificationDto {
        val response = client.post("$baseUrl/v1/verification/requests") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateVerificationBody())
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationDto.serializer(), text)
    }

    suspend fun verificationTrust(accessToken: String): TrustLevelDto {
        val response = client.get("$baseUrl/v1/verification/trust") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(TrustLevelDto.serializer(), text)
    }

    suspend fun verificationUploadUrl(
        accessToken: String,
        type: String,
        contentType: String,
        sizeBytes: Long,
    ): VerificationUploadDto {
        val response = client.post("$baseUrl/v1/verification/documents/upload-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // This contentType is the String parameter describing the uploaded file, not the JSON
            // request type set above.
            setBody(VerificationUploadBody(type, contentType, sizeBytes))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationUploadDto.serializer(), text)
    }

    /*
     * Each call sends the token as a Bearer header. Any non-2xx status is thrown as
     * errorFrom(response, body) rather than returned.
     */
    /**
     * Confirma el documento subido. Devuelve el snapshot de la verificación.
     */
    suspend fun verificationConfirm(
        accessToken: String,
        type: String,
        key: String,
        contentType: String,
        sizeBytes: Long,
    ): VerificationDto {
        val response = client.post("$baseUrl/v1/verification/documents/confirm") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(VerificationConfirmBody(type, key, contentType, sizeBytes))
        }
        // The body is read before the status check so the thrown error can include the server's
        // text.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(VerificationDto.serializer(), text)
    }

    /**
     * Manda un documento por el chat: presign → PUT (con progreso) → confirm →
     * POST del mensaje con kind=document. Devuelve el mensaje.
     */
    suspend fun chatSendDocument(
        accessToken: String,
        conversationId: String,
        bytes: ByteArray,
        mimeType: String,
        name: String,
        clientMsgId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
    ): ChatMessageDto {
        // Order matters: the message cites presigned.key, so the bytes must be uploaded and
        // confirmed before the message is posted. A failure at any step throws, and no message is
        // sent.
        val presigned = requestUploadUrl(accessToken, mimeType, bytes.size.toLong(), "chat")
        // onProgress is handed to putBytes unchanged and is not called by the other steps.
        putBytes(presigned.uploadUrl, bytes, mimeType, onProgress)
        confirmUpload(accessToken, presigned.key)
        return chatSendMessage(
            accessToken = accessToken,
            conversationId = conversationId,
            clientMsgId = clientMsgId,
            body = name,
            kind = "document",
            mediaKey = presigned.key,
        )
    }

    /**
     * Envía un mensaje a la conversación. [replyToId] cita otro mensaje (opcional).
     */
    suspend fun chatSendMessage(
        accessToken: String,
        conversationId: String,
        clientMsgId: String,
        body: String,
        kind: String = "text",
        mediaKey: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        mediaDurationMs: Int? = null,
        replyToId: String? = null,
    ): ChatMessageDto {
        val response = client.post("$baseUrl/v1/chat/conversations/$conversationId/messages") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                SendMessageBody(
                    clientMsgId = clientMsgId,
                    body = body,
                    kind = kind,
                    mediaKey = mediaKey,
                    mediaWidth = mediaWidth,
                    mediaHeight = mediaHeight,
                    mediaDurationMs = mediaDurationMs,
                    replyToId = replyToId,
                ),
            )
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(ChatMessageDto.serializer(), text)
    }

    /** Marca la conversación como leída. */
    suspend fun chatMarkRead(accessToken: String, conversationId: String) {
        // This returns nothing. Only success or a thrown error tells the caller the result.
        postNoContent("/v1/chat/conversations/$conversationId/read", accessToken)
    }

    /** Avisa que el usuario está escribiendo. */
    suspend fun chatTyping(accessToken: String, conversationId: String) {
        postNoContent("/v1/chat/conversations/$conversationId/typing", accessToken)
    }

    /** Fija o desfija la conversación. */
    suspend fun chatSetPinned(accessToken: String, conversationId: String, pinned: Boolean) {
        val response = client.patch("$baseUrl/v1/chat/conversations/$conversationId/pin") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(PinBody(pinned))
        }
        // On success the body is never read. It is read only to build the error.
        if (response.status.isSuccess()) return
        throw errorFrom(response, response.bodyAsText())
    }

    /** Silencia o reactiva la conversación. */
    suspend fun chatSetMuted(accessToken: String, conversationId: String, muted: Boolean) {
        val response = client.patch("$baseUrl/v1/chat/conversations/$conversationId/mute") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(MuteBody(muted))
        }
        if (response.status.isSuccess()) return
        throw errorFrom(response, response.bodyAsText())
    }

    /*
     * Every call sends the token as a bearer header and throws errorFrom's result on a non-2xx status.
     * Otherwise it decodes the body with json, so a malformed body throws a serialization exception.
     */
    /** Users matching [query]. */
    suspend fun chatUsers(accessToken: String, query: String): List<ChatUserDto> {
        // URLEncoder uses form encoding: a space becomes '+', and '&' or '#' cannot split the
        // query. An empty query still sends "q=".
        val response = client.get("$baseUrl/v1/chat/users?q=${URLEncoder.encode(query, "UTF-8")}") {
            bearerAuth(accessToken)
        }
        // The body is read before the status check so a failure can pass the server's text to
        // errorFrom.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ListSerializer(ChatUserDto.serializer()), text)
    }

    /** The caller's chat contacts. */
    suspend fun chatContacts(accessToken: String): List<ChatContactDto> {
        val response = client.get("$baseUrl/v1/chat/contacts") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ListSerializer(ChatContactDto.serializer()), text)
    }

    /** Pending chat contact requests. */
    suspend fun chatRequests(accessToken: String): ChatRequestsDto {
        val response = client.get("$baseUrl/v1/chat/contacts/requests") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ChatRequestsDto.serializer(), text)
    }

    /** Sets the caller's alias for one contact. */
    suspend fun chatUpdateAlias(
        accessToken: String,
        contactId: String,
        alias: String?,
    ): ChatContactDto {
        val response = client.patch("$baseUrl/v1/chat/contacts/$contactId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // AliasBody is sent as an object, so the client must be able to serialize it as JSON.
            setBody(AliasBody(alias = alias))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFrom(response, text)
        }
        return json.decodeFromString(ChatContactDto.serializer(), text)
    }

    /** Registers a device token for the caller. */
    suspend fun chatRegisterDevice(accessToken: String, token: String) {
        val response = client.post("$baseUrl/v1/chat/devices") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(DeviceTokenBody(token = token))
        }
        // A success body is ignored, so the text is read only on failure.
        if (!response.status.isSuccess()) {
            throw errorFrom(response, response.bodyAsText())
        }
    }

    /** Removes the caller's device token. */
    suspend fun chatUnregisterDevice(accessToken: String, token: String) {
        val response = client.delete("$baseUrl/v1/chat/devices") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(DeviceTokenBody(token = token))
        }
        if (!response.status.isSuccess()) {
            throw errorFrom(response, response.bodyAsText())
        }
    }

    /*
     * Client for the chat endpoints. Every call sends the access token as a Bearer header. A non-2xx
     * status is turned into an exception by errorFrom and thrown, so callers get either a decoded
     * result or an exception.
     */
    // ---- Chat ----
    suspend fun chatRequestCount(accessToken: String): RequestCountDto {
        val resp = client.get("$baseUrl/v1/chat/contacts/requests/count") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so the same text serves both the decode and
        // errorFrom.
        val body = resp.bodyAsText()
        // Any 2xx status is decoded. A body that does not match RequestCountDto makes
        // decodeFromString throw instead of going through errorFrom.
        return if (resp.status.isSuccess()) json.decodeFromString(RequestCountDto.serializer(), body)
        else throw errorFrom(resp, body)
    }

    suspend fun chatSendRequest(accessToken: String, targetUserId: String): ChatRequestDto {
        val resp = client.post("$baseUrl/v1/chat/contacts/requests") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(CreateContactRequestBody(targetUserId))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(ChatRequestDto.serializer(), body)
        throw errorFrom(resp, body)
    }

    suspend fun chatAcceptRequest(accessToken: String, requestId: String): ChatContactDto {
        val resp = client.post("$baseUrl/v1/chat/contacts/requests/$requestId/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(ChatContactDto.serializer(), body)
        throw errorFrom(resp, body)
    }

    /**
     * Returns whatever postNoContent returns; no response body is decoded here.
     */
    suspend fun chatRejectRequest(accessToken: String, requestId: String) =
        postNoContent("/v1/chat/contacts/requests/$requestId/reject", accessToken)

    suspend fun chatCancelRequest(accessToken: String, requestId: String) =
        deleteNoContent("/v1/chat/contacts/requests/$requestId", accessToken)

    suspend fun chatRemoveContact(accessToken: String, userId: String) =
        deleteNoContent("/v1/chat/contacts/$userId", accessToken)

    suspend fun chatBlock(accessToken: String, userId: String) =
        postNoContent("/v1/chat/users/$userId/block", accessToken)

    suspend fun chatUnblock(accessToken: String, userId: String) =
        deleteNoContent("/v1/chat/users/$userId/block", accessToken)

    /** The response body is only read when the report fails. */
    suspend fun chatReport(accessToken: String, messageId: String, reason: String) {
        val resp = client.post("$baseUrl/v1/chat/messages/$messageId/report") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ReportMessageBody(reason))
        }
        if (resp.status.isSuccess()) return
        throw errorFrom(resp, resp.bodyAsText())
    }

    /**
     * scope is added to the query string exactly as passed in.
     */
    suspend fun chatDeleteMessage(accessToken: String, messageId: String, scope: String) =
        deleteNoContent("/v1/chat/messages/$messageId?scope=$scope", accessToken)

    suspend fun chatForwardMessage(accessToken: String, messageId: String, targetConversationId: String): ChatMessageDto {
        val resp = client.post("$baseUrl/v1/chat/messages/$messageId/forward") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ForwardMessageBody(targetConversationId))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(ChatMessageDto.serializer(), body)
        throw errorFrom(resp, body)
    }

    /*
     * Each call throws the exception built by errorFrom on any non-2xx status, and decodes the JSON
     * body only on success.
     */
    suspend fun chatNotifications(accessToken: String, unreadOnly: Boolean): List<AppNotificationDto> {
        // The Boolean renders as "true" or "false", e.g. ?unread=false.
        val response = client.get("$baseUrl/v1/chat/notifications?unread=$unreadOnly") {
            bearerAuth(accessToken)
        }
        // The body is read before the status check so that errorFrom can include the server's
        // text. The same text is then decoded on success.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // Even with a 2xx status, a body that doesn't match the expected type makes
        // decodeFromString throw a SerializationException.
        return json.decodeFromString(text)
    }

    suspend fun chatMarkNotificationRead(accessToken: String, notificationId: String) {
        postNoContent("/v1/chat/notifications/$notificationId/read", accessToken)
    }

    suspend fun chatMarkAllNotificationsRead(accessToken: String) {
        postNoContent("/v1/chat/notifications/read-all", accessToken)
    }

    // Geo lookups are public and sent without a token.
    private suspend fun geoList(path: String): List<GeoItem> {
        val response = client.get("$baseUrl$path")
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolsMine(accessToken: String): List<SchoolDto> {
        val response = client.get("$baseUrl/v1/schools/mine") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolGet(accessToken: String, schoolId: String): SchoolDto {
        val response = client.get("$baseUrl/v1/schools/$schoolId") { bearerAuth(accessToken) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolCreate(accessToken: String, body: SchoolCreateBody): SchoolDto {
        val response = client.post("$baseUrl/v1/schools") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    suspend fun schoolRename(accessToken: String, schoolId: String, name: String): SchoolDto {
        val response = client.patch("$baseUrl/v1/schools/$schoolId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // Only the name goes in the PATCH body; the school returned by the server reflects the
            // change.
            setBody(SchoolPatchBody(name))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /*
     * Every call sends the access token as a Bearer header and returns the decoded DTO only on a 2xx
     * status. Any other status throws whatever errorFrom builds.
     */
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

    // Suspend requests that delete or update school classrooms, save course and schedule data,
    // and fetch the school's children. Each request sends a bearer token, and a non-success
    // response is turned into an AuthException.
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

    /** `POST /v1/schools/{id}/conversations/sync` — sincroniza las conversaciones del colegio. */
    suspend fun schoolGroupsSync(accessToken: String, schoolId: String): SchoolGroupsSyncDto {
        val response: HttpResponse = client.post("$baseUrl/v1/schools/$schoolId/conversations/sync") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read as text before the status check so that errorFrom can receive it on
        // failure. Successful bodies are decoded with this.json rather than the client's plugin,
        // so even an injected client's settings never affect parsing.
        val body = response.bodyAsText()
        // Any non-2xx status throws here, so decoding never runs on an error body.
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<SchoolGroupsSyncDto>(body)
    }

    /** `GET /v1/schools/{id}/scan-devices` — dispositivos de scan del colegio. */
    suspend fun schoolScanDevices(accessToken: String, schoolId: String): List<ScanDeviceDto> {
        val response: HttpResponse = client.get("$baseUrl/v1/schools/$schoolId/scan-devices") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<List<ScanDeviceDto>>(body)
    }

    /** `POST /v1/schools/{id}/scan-devices` — registra un teléfono como dispositivo de scan. */
    suspend fun schoolScanDeviceCreate(
        accessToken: String,
        schoolId: String,
        phone: String,
        name: String,
        expiresInMinutes: Int? = null,
    ): ScanDeviceDto {
        val response: HttpResponse = client.post("$baseUrl/v1/schools/$schoolId/scan-devices") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ScanDeviceBody(phone, name, expiresInMinutes))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<ScanDeviceDto>(body)
    }

    /** `GET /v1/scan-invitations` — invitaciones de scan del usuario. */
    suspend fun scanInvitations(accessToken: String): List<ScanInvitationDto> {
        val response: HttpResponse = client.get("$baseUrl/v1/scan-invitations") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<List<ScanInvitationDto>>(body)
    }

    /** `POST /v1/invitations/redeem` — canjea un código de invitación. */
    suspend fun schoolRedeemCode(accessToken: String, code: String): RedeemCodeDto {
        val response: HttpResponse = client.post("$baseUrl/v1/invitations/redeem") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // The code is trimmed and upper-cased before sending, so " ab12c " is sent as "AB12C".
            // uppercase() ignores the device locale.
            setBody(RedeemCodeBody(code.trim().uppercase()))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<RedeemCodeDto>(body)
    }

    /** `GET /v1/schools/mine/groups` — grupos del colegio del usuario. */
    suspend fun schoolGroupsMine(accessToken: String): List<SchoolGroupDto> {
        val response: HttpResponse = client.get("$baseUrl/v1/schools/mine/groups") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString<List<SchoolGroupDto>>(body)
    }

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

    /**
     * Sends a chat message on a business order.
     */
    suspend fun bizSendOrderMessage(
        accessToken: String,
        orderId: String,
        body: BizOrderMessageInput,
    ): BizOrderMessageDto {
        val path = "/v1/biz/orders/$orderId/messages"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The body is read before the status check so that errorFrom gets the server's error text.
        // It is read once as text and then decoded by hand.
        val text = response.bodyAsText()
        // A non-2xx status always throws, so the decode below only ever sees a success body.
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderMessageDto>(text)
    }

    /**
     * Asks to close a business order.
     */
    suspend fun bizCloseRequest(
        accessToken: String,
        orderId: String,
    ): BizOrderDto {
        val path = "/v1/biz/orders/$orderId/close-request"
        // This call sends no body and no content type; only the path identifies the order.
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderDto>(text)
    }

    /**
     * Votes on a proposed close of a business order.
     */
    suspend fun bizCloseVote(
        accessToken: String,
        orderId: String,
        accept: Boolean,
    ): BizOrderDto {
        val path = "/v1/biz/orders/$orderId/close-vote"
        val input = BizCloseVoteInput(accept)
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(input)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderDto>(text)
    }

    /**
     * Fetches one business order in its current state.
     */
    suspend fun bizOrder(
        accessToken: String,
        orderId: String,
    ): BizOrderDto {
        val path = "/v1/biz/orders/$orderId"
        val response = client.get(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizOrderDto>(text)
    }

    /**
     * Lists the couriers of a business.
     */
    suspend fun bizCouriers(
        accessToken: String,
        businessId: String,
    ): List<BizCourierDto> {
        val path = "/v1/biz/businesses/$businessId/couriers"
        val response = client.get(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // The response must be a JSON array; an empty array yields an empty list.
        return json.decodeFromString<List<BizCourierDto>>(text)
    }

    /**
     * Adds a courier to a business by phone number.
     */
    suspend fun bizAddCourier(
        accessToken: String,
        businessId: String,
        phoneE164: String,
    ): BizCourierDto {
        val path = "/v1/biz/businesses/$businessId/couriers"
        // The phone number is sent as given, with no check or normalisation here.
        val input = BizCourierInput(phoneE164)
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(input)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString<BizCourierDto>(text)
    }

    /**
     * Revokes a business courier.
     */
    suspend fun bizRevokeCourier(accessToken: String, courierId: String): Unit =
        deleteNoContent("/v1/biz/couriers/$courierId", accessToken)

    /*
     * Every call sends the access token as a Bearer header and turns any non-2xx status into the
     * exception built by errorFrom. baseUrl must not end in a slash, since each path already begins
     * with one.
     */
    // ----- Despacho de envíos -----

    /** Pedidos de courier del business del usuario. */
    suspend fun bizCourierOrders(accessToken: String): List<BizOrderDto> {
        val resp = client.get("$baseUrl/v1/biz/courier/orders") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so errorFrom can include it on failure.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        // The response must be a JSON array. An empty array gives an empty list, and any other
        // shape makes decoding throw.
        return json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(BizOrderDto.serializer()), body
        )
    }

    /** Asigna un courier a un pedido. */
    suspend fun bizAssignCourier(accessToken: String, orderId: String, courierUserId: String): BizOrderDto {
        val resp = client.post("$baseUrl/v1/biz/orders/$orderId/assign") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            // This content type lets the client's content negotiation serialize the input object
            // passed to setBody as JSON.
            contentType(ContentType.Application.Json)
            setBody(BizAssignCourierInput(courierUserId))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(BizOrderDto.serializer(), body)
    }

    /** Actualiza el estado de entrega del pedido. */
    suspend fun bizSetDelivery(accessToken: String, orderId: String, status: String): BizOrderDto {
        val resp = client.patch("$baseUrl/v1/biz/orders/$orderId/delivery") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BizDeliveryInput(status))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(BizOrderDto.serializer(), body)
    }

    // ----- Reportes B2B -----

    /** Reporta al business. */
    suspend fun bizReport(accessToken: String, businessId: String, reason: String? = null) {
        val resp = client.post("$baseUrl/v1/biz/businesses/$businessId/report") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BizReportInput(reason))
        }
        // A successful response body is never read or returned; only a failure's body reaches
        // errorFrom.
        if (!resp.status.isSuccess()) throw errorFrom(resp, resp.bodyAsText())
    }

    /** Acepta la invitación de escaneo. */
    suspend fun scanInvitationAccept(accessToken: String, invitationId: String): ScanInvitationDto {
        // Accept sends no request body; the invitation is identified only by its path.
        val resp = client.post("$baseUrl/v1/scan-invitations/$invitationId/accept") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(ScanInvitationDto.serializer(), body)
    }

    /** Rechaza la invitación. */
    suspend fun scanInvitationDecline(accessToken: String, invitationId: String) =
        postNoContent("/v1/scan-invitations/$invitationId/decline", accessToken)

    /** Revoca un dispositivo de escáner de la escuela. */
    suspend fun schoolScanDeviceRevoke(accessToken: String, schoolId: String, deviceId: String) =
        postNoContent("/v1/schools/$schoolId/scan-devices/$deviceId/revoke", accessToken)

    // Suspend calls that fetch and submit attendance, course and material data from the remote API.
    // Non-success responses are turned into an AuthException through errorFrom.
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

    /*
     * Each call sends the access token as a Bearer header, throws errorFrom's result on any status
     * outside 200..299, and decodes only successful bodies with the injected json. Paths are appended
     * to baseUrl as they stand, so a baseUrl ending in "/" gives "//v1/...".
     */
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
        instructions: String?,
        dueAt: String?,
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

    // Class-session and fee requests. Each function builds an HTTP request with the
    // access token, sends it, and decodes the JSON reply, or throws the error for a
    // failed status.
    suspend fun classSessionStart(accessToken: String, courseId: String): ClassSessionJoinDto {
        val response = client.post("$baseUrl/v1/class-sessions") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ClassSessionStartBody(courseId = courseId))
        }
        // The body is read before the status check so errorFrom also gets the server's text when
        // the reply fails.
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassSessionJoinDto.serializer(), raw)
    }

    /**
     * Join sends no body, yet it decodes the same ClassSessionJoinDto reply as starting a session.
     */
    suspend fun classSessionJoin(accessToken: String, sessionId: String): ClassSessionJoinDto {
        val response = client.post("$baseUrl/v1/class-sessions/$sessionId/join") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassSessionJoinDto.serializer(), raw)
    }

    suspend fun classSessionEnd(accessToken: String, sessionId: String) {
        postNoContent("/v1/class-sessions/$sessionId/end", accessToken)
    }

    suspend fun classSessionAttendance(accessToken: String, sessionId: String): ClassAttendanceDto {
        val response = client.get("$baseUrl/v1/class-sessions/$sessionId/attendance") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassAttendanceDto.serializer(), raw)
    }

    /**
     * Returns null when the course has no session, instead of throwing, so callers must handle
     * both outcomes.
     */
    suspend fun classSessionActive(accessToken: String, courseId: String): ClassSessionDto? {
        val response = client.get("$baseUrl/v1/courses/$courseId/class-session") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        // 204 means the course has no active session
        if (response.status.value == 204) return null
        // A 204 counts as success, so the null return above must stay before this check. Decoding
        // its empty body would throw.
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(ClassSessionDto.serializer(), raw)
    }

    suspend fun feesMine(accessToken: String): List<StudentFeeDto> {
        val response = client.get("$baseUrl/v1/fees/mine") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        // The reply is a JSON array. An empty array yields an empty list.
        return json.decodeFromString(ListSerializer(StudentFeeDto.serializer()), raw)
    }

    suspend fun feeVoucherUrl(
        accessToken: String,
        feeId: String,
        contentType: String,
        sizeBytes: Long,
    ): FeeVoucherUrlDto {
        val response = client.post("$baseUrl/v1/fees/$feeId/voucher-url") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // These contentType and sizeBytes values describe the voucher file, not this request,
            // which is always sent as JSON.
            setBody(FeeVoucherUrlBody(contentType = contentType, sizeBytes = sizeBytes))
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(FeeVoucherUrlDto.serializer(), raw)
    }

    /*
     * Every call sends the access token as a Bearer header and turns any non-2xx status into the
     * exception built by errorFrom, so callers get either a decoded DTO or a thrown error.
     */
    suspend fun feePaymentDeclare(
        accessToken: String,
        feeId: String,
        studentId: String,
        method: String,
        voucherKey: String?,
        amountMinor: Int? = null,
    ): FeePaymentDto {
        val resp = client.post("$baseUrl/v1/fees/$feeId/payments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // amountMinor defaults to null and is passed by name alongside voucherKey, so leaving
            // it out still sends the voucher key.
            setBody(FeePaymentBody(studentId, method, amountMinor = amountMinor, voucherKey = voucherKey))
        }
        val text = resp.bodyAsText()
        // The body is read before the status check so the error can carry the server's text;
        // decoding runs only on success, so an error reply never reaches the JSON decoder.
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<FeePaymentDto>(text)
    }

    suspend fun classroomFees(accessToken: String, classroomId: String): List<ClassroomFeeDto> {
        val resp = client.get("$baseUrl/v1/classrooms/$classroomId/fees") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<List<ClassroomFeeDto>>(text)
    }

    suspend fun classroomFeeCreate(
        accessToken: String,
        classroomId: String,
        concept: String,
        kind: String,
        amountMinor: Int,
        dueDate: String?,
        participantIds: List<String>,
    ): ClassroomFeeDto {
        val resp = client.post("$baseUrl/v1/classrooms/$classroomId/fees") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(ClassroomFeeBody(concept, kind, amountMinor, dueDate, participantIds))
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<ClassroomFeeDto>(text)
    }

    /** Cierra una cuota del comité: deja de recibir abonos; lo pagado queda. */
    suspend fun classroomFeeClose(accessToken: String, feeId: String): ClassroomFeeDto =
        postJsonNoBody("/v1/fees/$feeId/close", accessToken)

    suspend fun feeParticipants(accessToken: String, feeId: String): FeeParticipantsDto {
        val resp = client.get("$baseUrl/v1/fees/$feeId/participants") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<FeeParticipantsDto>(text)
    }

    suspend fun feeParticipantsSet(
        accessToken: String,
        feeId: String,
        studentIds: List<String>,
    ) {
        // A successful reply is not decoded and the function returns Unit; the resulting list can
        // be read back with feeParticipants.
        val resp = client.put("$baseUrl/v1/fees/$feeId/participants") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(FeeParticipantsBody(studentIds))
        }
        // The body is read only to build the error.
        if (!resp.status.isSuccess()) throw errorFrom(resp, resp.bodyAsText())
    }

    suspend fun classroomPending(accessToken: String, classroomId: String): ClassroomPendingDto {
        val resp = client.get("$baseUrl/v1/classrooms/$classroomId/fees/pending") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<ClassroomPendingDto>(text)
    }

    /*
     * Each call sends the access token as a Bearer header and reads the whole body as text. On any
     * non-2xx status it throws what errorFrom builds; otherwise it decodes the text as JSON into the
     * declared return type.
     */
    /** Lista los pagos de cuotas del aula. */
    suspend fun classroomPayments(
        accessToken: String,
        classroomId: String,
    ): List<FeePaymentDto> {
        val response = client.get("$baseUrl/v1/classrooms/$classroomId/fees/payments") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read before the status check so errorFrom receives it along with the
        // response.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        // The decode target is inferred from the return type, and text that doesn't match it
        // throws instead of returning.
        return json.decodeFromString(text)
    }

    /** Aprueba un pago de cuota del aula. */
    suspend fun feePaymentApprove(accessToken: String, paymentId: String): FeePaymentDecisionDto {
        val response = client.post("$baseUrl/v1/payments/$paymentId/approve") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // Approval sends the same body shape as rejection, with the reason left null.
            setBody(FeeDecisionBody(null))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /** Rechaza un pago de cuota del aula. */
    suspend fun feePaymentReject(
        accessToken: String,
        paymentId: String,
        reason: String?,
    ): FeePaymentDecisionDto {
        val response = client.post("$baseUrl/v1/payments/$paymentId/reject") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(FeeDecisionBody(reason))
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /** Libro de caja del aula. */
    suspend fun classroomCash(accessToken: String, classroomId: String): CashBookDto {
        val response = client.get("$baseUrl/v1/classrooms/$classroomId/cash") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /** Registra un movimiento en el libro de caja del aula. Devuelve el libro de caja. */
    suspend fun classroomCashAdd(
        accessToken: String,
        classroomId: String,
        body: CashEntryBody,
    ): CashBookDto {
        val response = client.post("$baseUrl/v1/classrooms/$classroomId/cash") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, text)
        return json.decodeFromString(text)
    }

    /*
     * Thin client for the cash endpoints. Each call sends the access token as a Bearer header, throws
     * errorFrom on any non-2xx status, and otherwise decodes the reply. baseUrl is joined directly to
     * paths that start with "/", so it should have no trailing slash or the URL gets "//".
     */
    suspend fun classroomCashReceiptUrl(
        accessToken: String,
        classroomId: String,
        contentType: String,
        sizeBytes: Long,
    ): FeeVoucherUrlDto {
        val path = "/v1/classrooms/$classroomId/cash/receipt-url"
        val body = FeeVoucherUrlBody(contentType, sizeBytes)
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                // ContentNegotiation picks the JSON converter from this header. Without it the
                // body object is not serialized.
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        // The body is read before the status check so errorFrom can include the server's error
        // text.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<FeeVoucherUrlDto>(text)
    }

    suspend fun classroomCashCorrect(
        accessToken: String,
        entryId: String,
        reason: String,
    ): CashBookDto {
        val path = "/v1/cash/$entryId/correct"
        val body = CashCorrectionBody(reason)
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashBookDto>(text)
    }

    suspend fun classroomCashCloses(
        accessToken: String,
        classroomId: String,
    ): CashCloseListDto {
        val path = "/v1/classrooms/$classroomId/cash/closes"
        val resp =
            client.get("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseListDto>(text)
    }

    suspend fun classroomCashCloseCreate(
        accessToken: String,
        classroomId: String,
        title: String,
        fromDate: String,
        toDate: String,
    ): CashCloseDto {
        val path = "/v1/classrooms/$classroomId/cash/close"
        val body = CashCloseBody(title, fromDate, toDate)
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseDto>(text)
    }

    suspend fun cashCloseSign(
        accessToken: String,
        closeId: String,
    ): CashCloseDto {
        val path = "/v1/cash/closes/$closeId/sign"
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseDto>(text)
    }

    suspend fun cashCloseCancel(
        accessToken: String,
        closeId: String,
    ): CashCloseDto {
        val path = "/v1/cash/closes/$closeId/cancel"
        val resp =
            client.post("$baseUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, text)
        return json.decodeFromString<CashCloseDto>(text)
    }

    /*
     * Every call sends the token as a Bearer header. A non-2xx status throws whatever errorFrom builds
     * from the response and its body text.
     */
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
        fileName: String?,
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

    /**
     * Like every call here, sends the token as a Bearer header and throws on any status outside
     * 200..299 instead of returning.
     */
    suspend fun assignmentSubmissionConfirm(
        accessToken: String,
        assignmentId: String,
        studentId: String,
        mediaKey: String,
        fileName: String?,
        note: String?,
    ): AssignmentSubmissionDto {
        val path = "/v1/assignments/$assignmentId/submissions/confirm"
        // note is passed through unchanged, so it stays null when absent.
        val payload = SubmissionConfirmBody(studentId, mediaKey, fileName, note)
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // The body is read once, before the status check, so the same text serves both the error
        // path and decoding.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        // The decode target is inferred from the return type; a non-2xx status never reaches this
        // line.
        return json.decodeFromString(body)
    }

    suspend fun submissionReview(
        accessToken: String,
        submissionId: String,
        comment: String?,
    ): AssignmentSubmissionDto {
        val path = "/v1/submissions/$submissionId/review"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(SubmissionReviewBody(comment))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun submissionReturn(
        accessToken: String,
        submissionId: String,
        reason: String,
    ): AssignmentSubmissionDto {
        val path = "/v1/submissions/$submissionId/return"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(SubmissionReturnBody(reason))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun studentTransfers(accessToken: String, studentId: String): List<StudentTransferDto> {
        val path = "/v1/students/$studentId/transfers"
        val response = client.get(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun studentTransferIssue(accessToken: String, studentId: String): StudentTransferDto {
        // Same path as studentTransfers; only the verb differs: GET lists transfers, while this
        // POST issues one and sends no body.
        val path = "/v1/students/$studentId/transfers"
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    suspend fun studentTransferVoid(accessToken: String, transferId: String): StudentTransferDto {
        val path = "/v1/transfers/$transferId/void"
        // Sends no body; the transfer id in the path alone selects what is voided.
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, body)
        return json.decodeFromString(body)
    }

    // ─── Transfers a otra aula ──────────────────────────────────────────

    /** Aula destino canjea el codigo del alumno. Devuelve el traspaso. */
    /** POST /v1/transfers/redeem */
    public suspend fun studentTransferRedeem(
        accessToken: String,
        code: String,
        classroomId: String,
    ): StudentTransferDto {
        val resp = client.post("$baseUrl/v1/transfers/redeem") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(TransferRedeemBody(code, classroomId))
        }
        // The body is read before the status check so that a failed response's text can go into
        // the thrown error.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

    /** GET /v1/transfers/{id}/csv → CSV del traspaso como texto. */
    public suspend fun studentTransferCsv(accessToken: String, transferId: String): String {
        val resp = client.get("$baseUrl/v1/transfers/$transferId/csv") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        // The CSV is returned as raw text with no JSON decoding.
        return body
    }

    // ─── BAPE ───────────────────────────────────────────────────────────

    /** Horario BAPE de la semana de un aula; sin weekStart no se envia
     *  el parametro. */
    /** GET /v1/classrooms/{id}/bape?week_start=… */
    public suspend fun classroomBape(
        accessToken: String,
        classroomId: String,
        weekStart: String?,
    ): BapeWeekDto {
        // A null weekStart adds no query, giving "/v1/classrooms/{id}/bape".
        val q = weekStart?.let { "?week_start=$it" } ?: ""
        return getJson("/v1/classrooms/$classroomId/bape$q", accessToken)
    }

    /** Regenera el horario BAPE de la semana. */
    /** POST /v1/classrooms/{id}/bape */
    public suspend fun classroomBapeGenerate(
        accessToken: String,
        classroomId: String,
        weekStart: String?,
    ): BapeWeekDto {
        val resp = client.post("$baseUrl/v1/classrooms/$classroomId/bape") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BapeGenerateBody(weekStart))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

    /** Salta una franja (razon opcional). Devuelve la semana BAPE. */
    /** POST /v1/bape/{slotId}/skip */
    public suspend fun bapeSkip(
        accessToken: String,
        slotId: String,
        reason: String?,
    ): BapeWeekDto {
        val resp = client.post("$baseUrl/v1/bape/$slotId/skip") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(BapeSkipBody(reason))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

    // ─── Helpers internos ───────────────────────────────────────────────

    private suspend inline fun <reified T> getJson(path: String, accessToken: String): T {
        // T is reified so that decodeFromString can pick the serializer for each caller's return
        // type.
        val resp = client.get("$baseUrl$path") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw errorFrom(resp, body)
        return json.decodeFromString(body)
    }

    /*
     * Paths are appended to baseUrl by plain concatenation, so a slash must appear in exactly one of
     * the two. Every non-2xx status surfaces as AuthException.
     */
    // ---- Autenticados ----

    private suspend inline fun <reified T, reified B> postJson(
        path: String,
        accessToken: String,
        body: B?,
    ): T {
        // Reified B lets setBody pick the serializer for the request body type, and reified T does
        // the same for decoding.
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The body is read once, before the status check, so the same text feeds either errorFrom
        // or decoding. A 2xx body that does not match T throws a serialization error, not
        // AuthException.
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    /** POST sin cuerpo que devuelve un objeto. */
    private suspend inline fun <reified T> postJsonNoBody(path: String, accessToken: String): T {
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    private suspend fun postNoContent(path: String, accessToken: String) {
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The body is read only on failure, to build the error.
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    private suspend inline fun <reified B> postNoContentBody(path: String, accessToken: String, body: B?) {
        val response = client.post(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    private suspend inline fun <reified T, reified B> patchJson(
        path: String,
        accessToken: String,
        body: B?,
    ): T {
        val response = client.patch(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    /** PATCH que solo confirma el éxito, sin leer el recurso de la respuesta. */
    private suspend inline fun <reified B> patchNoContentBody(path: String, accessToken: String, body: B?) {
        val response = client.patch(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    private suspend inline fun <reified T> deleteJson(path: String, accessToken: String): T {
        val response = client.delete(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString<T>(raw)
    }

    private suspend fun deleteNoContent(path: String, accessToken: String) {
        val response = client.delete(baseUrl + path) {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        if (!response.status.isSuccess()) throw errorFrom(response, response.bodyAsText())
    }

    // ---- Comunes ----

    private suspend inline fun <reified T> postForTokens(path: String, body: T?): TokenPairDto {
        // Sends no Authorization header. A success body is always decoded as TokenPairDto.
        val response = client.post(baseUrl + path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw errorFrom(response, raw)
        return json.decodeFromString(raw)
    }

    /**
     * Prefers the server's ApiErrorDto code and message. A body that is not that JSON, such as an
     * HTML page on a 502, falls back to code "HTTP_502" and a generic message.
     */
    private fun errorFrom(response: HttpResponse, body: String): AuthException {
        // Decode failures are swallowed so that a malformed error body never hides the HTTP
        // status.
        val err = runCatching {
            json.decodeFromString<ApiErrorDto>(body).error
        }.getOrNull()
        return AuthException(
            code = err?.code ?: "HTTP_${response.status.value}",
            message = err?.message ?: "No se pudo completar la operación (${response.status.value})",
        )
    }
}

/**
 * The client an [AuthApi] builds when none is given: OkHttp engine, request bodies encoded with
 * [json]. [baseUrl] is not set on the client; each call joins its own path to it.
 */
fun defaultHttpClient(baseUrl: String, json: Json): HttpClient = HttpClient(OkHttp) {
    install(ContentNegotiation) { json(json) }
    // Ktor must not throw on non-2xx statuses, because each call reads the body first and
    // builds its own error from it with errorFrom.
    expectSuccess = false
}

@kotlinx.serialization.Serializable
private data class RefreshBody(val refreshToken: String)

class AuthException(
    val code: String?,
    override val message: String?,
) : Exception(message)

@Serializable
private data class ReactionBody(val emoji: String)

@Serializable
private data class ArchiveBody(val archived: Boolean)
