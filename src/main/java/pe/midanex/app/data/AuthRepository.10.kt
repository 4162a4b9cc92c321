package pe.midanex.app.data

// This file shows part of the AuthRepository class. It holds the school-related
// calls, each of which runs its API request with a fresh access token.
// Members used here but declared elsewhere in the class:
//   private suspend fun <T> withFreshAccess(block: suspend (String) -> T): T
class AuthRepository(
    private val api: AuthApi,
) {

    // ─── Escuela ──

    suspend fun schoolUploadRuc(schoolId: String, bytes: ByteArray): SchoolDto = withFreshAccess { token ->
        val mime = "image/jpeg"
        // The declared size and mime must match the bytes sent in the next step. The mime is
        // always "image/jpeg", whatever the bytes hold.
        val slot = api.schoolDocumentUploadUrl(token, schoolId, mime, bytes.size.toLong())
        // No token goes with this upload; it goes only to the slot URL. If it throws, the confirm
        // step is never reached.
        api.putBytes(slot.uploadUrl, bytes, mime)
        // Confirm runs only after the upload, and passes the slot key back. The returned SchoolDto
        // is the method's result.
        api.schoolDocumentConfirm(token, schoolId, slot.key)
    }

    suspend fun schoolSubmit(schoolId: String): SchoolDto = withFreshAccess { token ->
        api.schoolSubmit(token, schoolId)
    }

    suspend fun schoolAddClassroom(schoolId: String, level: String, grade: Int, section: String): SchoolClassroomDto = withFreshAccess { token ->
        val body = SchoolClassroomBody(level = level, grade = grade, section = section)
        api.schoolClassroomCreate(token, schoolId, body)
    }

    suspend fun schoolAddClassrooms(
        schoolId: String,
        level: String,
        grades: List<Int>,
        sections: List<String>,
    ): SchoolClassroomBulkResultDto = withFreshAccess { token ->
        val body = SchoolClassroomBulkBody(level, grades, sections)
        api.schoolClassroomsBulk(token, schoolId, body)
    }

    suspend fun schoolRemoveClassroom(classroomId: String) {
        // The delete response is discarded, so callers get no updated classroom.
        withFreshAccess { token -> api.schoolClassroomDelete(token, classroomId) }
    }

    /**
     * Archive and reactivate differ only in the status string sent.
     */
    suspend fun schoolArchiveClassroom(classroomId: String): SchoolClassroomDto = withFreshAccess { token ->
        api.schoolClassroomPatchStatus(token, classroomId, "archived")
    }

    suspend fun schoolReactivateClassroom(classroomId: String): SchoolClassroomDto = withFreshAccess { token ->
        api.schoolClassroomPatchStatus(token, classroomId, "active")
    }

    suspend fun schoolCoursesBulk(
        schoolId: String,
        name: String,
        classroomIds: List<String>,
    ): SchoolCourseBulkResultDto = withFreshAccess { token ->
        val body = SchoolCourseBulkBody(name = name, classroomIds = classroomIds)
        api.schoolCoursesBulk(token, schoolId, body)
    }

    suspend fun schoolScheduleSave(
        schoolId: String,
        classroomIds: List<String>,
        level: String,
        weekdays: List<Int>,
        entry: String,
        exit: String,
        lateAfter: String,
    ): SchoolScheduleResultDto = withFreshAccess { token ->
        val body = SchoolScheduleBody(classroomIds, level, weekdays, entry, exit, lateAfter)
        api.schoolScheduleSave(token, schoolId, body)
    }
}
