package pe.midanex.app.data

// Wrappers that call the status and group call endpoints of the API, each run
// with a fresh access token through withFreshAccess:
//   private suspend fun <T> withFreshAccess(block: suspend (String) -> T): T
class AuthRepository(private val api: AuthApi) {
    suspend fun statusFeed(): StatusFeedDto = withFreshAccess { api.statusFeed(it) }
    suspend fun statusMine(): List<StatusDto> = withFreshAccess { api.statusMine(it) }
    suspend fun statusUser(userId: String): List<StatusDto> = withFreshAccess { api.statusUser(it, userId) }
    suspend fun statusCreate(
        kind: String,
        body: String,
        backgroundColor: String? = null,
        mediaKey: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        mediaDurationMs: Int? = null,
    ): StatusDto = withFreshAccess {
        // Arguments go by position, so their order must match api.statusCreate; mediaWidth,
        // mediaHeight and mediaDurationMs are all Int?, so swapping two still compiles.
        api.statusCreate(it, kind, body, backgroundColor, mediaKey, mediaWidth, mediaHeight, mediaDurationMs)
    }
    suspend fun statusGet(statusId: String): StatusDto = withFreshAccess { api.statusGet(it, statusId) }
    suspend fun statusCreateImage(bytes: ByteArray, width: Int, height: Int, body: String? = null): StatusDto =
        withFreshAccess { api.statusCreateImage(it, bytes, width, height, body) }
    suspend fun statusCreateVideo(
        bytes: ByteArray, mimeType: String, width: Int, height: Int, durationMs: Int, body: String? = null,
    ): StatusDto = withFreshAccess {
        // width, height and durationMs are all Int and go by position, so a swapped order still
        // compiles.
        api.statusCreateVideo(it, bytes, mimeType, width, height, durationMs, body)
    }
    suspend fun statusView(statusId: String): Unit = withFreshAccess { api.statusView(it, statusId) }
    suspend fun groupCallModerate(callId: String, userId: String, action: String) {
        // The block body drops whatever the API call returns, so callers get Unit.
        withFreshAccess { api.groupCallModerate(it, callId, userId, action) }
    }
    suspend fun groupCallEnd(callId: String) { withFreshAccess { api.groupCallEnd(it, callId) } }
}
