package pe.midanex.app.data

// Suspending calls to the API that each run with a fresh access token,
// covering schools, scan devices, invitations and business listings.
class AuthRepository(
    private val api: AuthApi,
) {

    suspend fun schoolChildren(): List<SchoolChildDto> = withFreshAccess { api.schoolChildren(it) }

    suspend fun schoolRedeemCode(code: String): RedeemCodeDto =
        withFreshAccess { api.schoolRedeemCode(it, code) }

    suspend fun schoolGroupsMine(): List<SchoolGroupDto> = withFreshAccess { api.schoolGroupsMine(it) }

    suspend fun schoolGroupsSync(schoolId: String): SchoolGroupsSyncDto =
        withFreshAccess { api.schoolGroupsSync(it, schoolId) }

    suspend fun schoolScanDevices(schoolId: String): List<ScanDeviceDto> =
        withFreshAccess { api.schoolScanDevices(it, schoolId) }

    /**
     * A null expiresInMinutes is forwarded unchanged, so any default lifetime is left to the API
     * call rather than chosen here.
     */
    suspend fun schoolScanDeviceCreate(
        schoolId: String,
        phone: String,
        label: String,
        expiresInMinutes: Int? = null,
    ): ScanDeviceDto =
        withFreshAccess { api.schoolScanDeviceCreate(it, schoolId, phone, label, expiresInMinutes) }

    suspend fun scanInvitations(): List<ScanInvitationDto> = withFreshAccess { api.scanInvitations(it) }

    suspend fun scanInvitationAccept(invitationId: String): ScanInvitationDto =
        withFreshAccess { api.scanInvitationAccept(it, invitationId) }

    /**
     * Block body makes this return Unit, discarding any value the API call yields.
     */
    suspend fun scanInvitationDecline(invitationId: String) {
        withFreshAccess { api.scanInvitationDecline(it, invitationId) }
    }

    /**
     * A null district is passed through as null, not replaced with an empty string or a default.
     */
    suspend fun bizAds(placement: String, district: String? = null): List<BizAdSlotDto> =
        withFreshAccess { api.bizAds(it, placement, district) }

    /**
     * A null q is passed through as is.
     */
    suspend fun bizList(district: String, q: String? = null): List<BizBusinessDto> =
        withFreshAccess { api.bizList(it, district, q) }

}
