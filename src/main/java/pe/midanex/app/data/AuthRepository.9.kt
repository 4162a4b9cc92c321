package pe.midanex.app.data

/**
 * Status, verification and school calls; each runs its API request through withFreshAccess,
 * which hands the block a current access token.
 */
class AuthRepository(
    private val api: AuthApi,
) {

    /** Deletes a status. */
    suspend fun statusDelete(statusId: String) {
        // The block body makes this return Unit, dropping whatever the API call returns.
        withFreshAccess { api.statusDelete(it, statusId) }
    }

    /** Everyone who viewed the status. */
    suspend fun statusViews(statusId: String): List<StatusViewDto> =
        withFreshAccess { api.statusViews(it, statusId) }

    /**
     * Comments on the status.
     */
    suspend fun statusComments(statusId: String): List<StatusCommentDto> =
        withFreshAccess { api.statusComments(it, statusId) }

    /**
     * Posts body as a comment on the status.
     */
    suspend fun statusComment(statusId: String, body: String): StatusCommentDto =
        withFreshAccess { api.statusComment(it, statusId, body) }

    /** Reports a status with the given reason. */
    suspend fun statusReport(statusId: String, reason: String) {
        // As in statusDelete, the API result is dropped.
        withFreshAccess { api.statusReport(it, statusId, reason) }
    }

    /**
     * The caller's verification.
     */
    suspend fun verificationMe(): VerificationDto =
        withFreshAccess { api.verificationMe(it) }

    /** Starts a verification attempt. */
    suspend fun verificationStart(): VerificationDto =
        withFreshAccess { api.verificationCreate(it) }

    /** The caller's trust level. */
    suspend fun verificationTrust(): String =
        withFreshAccess { api.verificationTrust(it).level }

    /** Schools of the caller. */
    suspend fun schoolsMine(): List<SchoolDto> = withFreshAccess { api.schoolsMine(it) }

    /** One school by id. */
    suspend fun schoolGet(schoolId: String): SchoolDto =
        withFreshAccess { api.schoolGet(it, schoolId) }

    /** Creates a school. */
    suspend fun schoolCreate(
        name: String,
        ruc: String,
        address: String,
        department: String,
        province: String,
        district: String,
    ): SchoolDto = withFreshAccess {
        // All six fields are Strings passed by position, so their order must match
        // SchoolCreateBody's constructor; a swap would still compile.
        api.schoolCreate(
            it,
            SchoolCreateBody(name, ruc, address, department, province, district),
        )
    }

    /**
     * Renames the school and returns the SchoolDto from the API.
     */
    suspend fun schoolRename(schoolId: String, name: String): SchoolDto =
        withFreshAccess { api.schoolRename(it, schoolId, name) }

}
