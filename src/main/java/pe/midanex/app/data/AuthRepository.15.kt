package pe.midanex.app.data

/**
 * Each call gets its token from withFreshAccess; apart from the api, the repository keeps no
 * state.
 */
class AuthRepository(
    private val api: AuthApi
) {

    // ── Cursos (miembros) ─────────────────────────────────────────────────

    suspend fun schoolAssignments(courseId: String): List<SchoolAssignmentDto> = withFreshAccess { token ->
        api.schoolAssignments(token, courseId)
    }

    suspend fun schoolAssignmentCreate(
        courseId: String, title: String, instructions: String?, dueAt: String?
    ) {
        // The create result is dropped; callers get Unit.
        withFreshAccess { token ->
            api.schoolAssignmentCreate(token, courseId, title, instructions, dueAt)
        }
    }

    suspend fun classSessionStart(courseId: String): ClassSessionJoinDto = withFreshAccess { token ->
        api.classSessionStart(token, courseId)
    }

    suspend fun classSessionJoin(sessionId: String): ClassSessionJoinDto = withFreshAccess { token ->
        api.classSessionJoin(token, sessionId)
    }

    suspend fun classSessionEnd(sessionId: String) {
        withFreshAccess { token ->
            api.classSessionEnd(token, sessionId)
        }
    }

    suspend fun classSessionAttendance(sessionId: String): ClassAttendanceDto = withFreshAccess { token ->
        api.classSessionAttendance(token, sessionId)
    }

    suspend fun classSessionActive(courseId: String): ClassSessionDto = withFreshAccess { token ->
        api.classSessionActive(token, courseId)
    }

    // ── Cobros con voucher ────────────────────────────────────────────────

    suspend fun feesMine(): List<StudentFeeDto> = withFreshAccess { token -> api.feesMine(token) }

    // Pide una URL de subida, sube la imagen del voucher y declara el pago con su clave.
    suspend fun feePayWithVoucher(
        feeId: String, studentId: String, method: String, bytes: ByteArray
    ): FeePaymentDto = withFreshAccess { token ->
        val u = api.feeVoucherUrl(token, feeId, "image/jpeg", bytes.size.toLong())
        // Uses the same content type given when requesting the URL; the upload itself is sent with
        // the URL alone, not the access token.
        api.putBytes(u.uploadUrl, bytes, "image/jpeg")
        // Runs only after the upload returns, so a failed upload throws before any payment is
        // declared with this key.
        api.feePaymentDeclare(token, feeId, studentId, method, u.key)
    }

    suspend fun classroomFees(classroomId: String): List<ClassroomFeeDto> = withFreshAccess { token ->
        api.classroomFees(token, classroomId)
    }

}
