package pe.midanex.app.data

// Each call runs its API request through withFreshAccess, which supplies the access token.
class AuthRepository(
    internal val api: AuthApi
) {

    suspend fun schoolScanDeviceRevoke(schoolId: String, deviceId: String): Unit =
        withFreshAccess { token -> api.schoolScanDeviceRevoke(token, schoolId, deviceId) }

    suspend fun attendanceScan(deviceId: String, scans: List<AttendanceScanItemBody>): AttendanceScanResponseDto =
        withFreshAccess { token -> api.attendanceScan(token, deviceId, scans) }

    suspend fun schoolAttendanceSummary(schoolId: String, date: String? = null): SchoolAttendanceSummaryDto =
        withFreshAccess { token -> api.schoolAttendanceSummary(token, schoolId, date) }

    suspend fun classroomAttendance(classroomId: String, date: String? = null): ClassroomAttendanceDto =
        withFreshAccess { token -> api.classroomAttendance(token, classroomId, date) }

    // --- Aulas digitales por salón ---

    suspend fun schoolCourses(classroomId: String): List<SchoolCourseDto> =
        withFreshAccess { token -> api.schoolCourses(token, classroomId) }

    suspend fun schoolCourseCreate(classroomId: String, name: String): SchoolCourseDto =
        withFreshAccess { token -> api.schoolCourseCreate(token, classroomId, name) }

    suspend fun schoolMaterials(courseId: String): List<SchoolMaterialDto> =
        withFreshAccess { token -> api.schoolMaterials(token, courseId) }

    /**
     * Any response is discarded, so the caller only learns of success or a thrown error.
     */
    suspend fun schoolMaterialLink(courseId: String, title: String, url: String) {
        withFreshAccess { token -> api.schoolMaterialLink(token, courseId, title, url) }
    }

    /**
     * Pide una URL de subida, sube los bytes con PUT y confirma el registro.
     * 1) upload url → 2) PUT bytes → 3) confirm.
     */
    suspend fun schoolMaterialUpload(
        courseId: String,
        title: String,
        bytes: ByteArray,
        contentType: String
    ) {
        // All three steps share one token from a single withFreshAccess call, so the request for
        // the upload URL and the confirmation use the same access.
        withFreshAccess { token ->
            val url = api.schoolMaterialUploadUrl(token, courseId, title, contentType, bytes.size.toLong())
            api.putBytes(url.uploadUrl, bytes, contentType)
            // Confirm only runs after putBytes returns, and registers the material under the key
            // handed out with the upload URL.
            api.schoolMaterialConfirm(token, courseId, url.key, title)
        }
    }

}
