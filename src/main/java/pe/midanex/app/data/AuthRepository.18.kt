package pe.midanex.app.data

    /** Entrega de una tarea: sube el archivo con URL prefirmada y registra la entrega. */
    suspend fun assignmentSubmit(
        assignmentId: String, studentId: String,
        bytes: ByteArray, contentType: String, fileName: String, note: String?,
    ): AssignmentSubmissionDto = withFreshAccess { token ->
        val intent =
            api.assignmentSubmissionUploadUrl(token, assignmentId, studentId, contentType, bytes.size.toLong(), fileName)
        // The byte count sent when requesting the upload URL is bytes.size, so the same array must
        // be uploaded unchanged. The upload goes to the presigned URL without the access token. If
        // it throws, confirmation never runs and no submission is recorded.
        api.putBytes(intent.uploadUrl, bytes, contentType)
        // Must run after the upload, because it registers the submission by the key returned with
        // the upload URL.
        api.assignmentSubmissionConfirm(token, assignmentId, studentId, intent.key, fileName, note)
    }

    /** Teacher: observación a una entrega. */
    suspend fun submissionReview(submissionId: String, comment: String?): AssignmentSubmissionDto =
        withFreshAccess { token -> api.submissionReview(token, submissionId, comment) }

    /** Teacher: devolver una entrega. */
    suspend fun submissionReturn(submissionId: String, reason: String?): AssignmentSubmissionDto =
        withFreshAccess { token -> api.submissionReturn(token, submissionId, reason) }

    // ── Portabilidad / pases ──
    suspend fun studentTransfers(studentId: String): List<StudentTransferDto> =
        withFreshAccess { token -> api.studentTransfers(token, studentId) }
    suspend fun studentTransferIssue(studentId: String): StudentTransferDto =
        withFreshAccess { token -> api.studentTransferIssue(token, studentId) }
    suspend fun studentTransferVoid(transferId: String): StudentTransferDto =
        withFreshAccess { token -> api.studentTransferVoid(token, transferId) }
    /**
     * Redeems by code, not transfer id, into the given classroom.
     */
    suspend fun studentTransferRedeem(code: String, classroomId: String): StudentTransferDto =
        withFreshAccess { token -> api.studentTransferRedeem(token, code, classroomId) }
    /**
     * The CSV comes back as one String.
     */
    suspend fun studentTransferCsv(transferId: String): String =
        withFreshAccess { token -> api.studentTransferCsv(token, transferId) }

    // ── BAPE ──
    suspend fun classroomBape(classroomId: String, weekStart: String? = null): BapeWeekDto =
        withFreshAccess { token -> api.classroomBape(token, classroomId, weekStart) }
    /**
     * A null weekStart is passed through unchanged.
     */
    suspend fun classroomBapeGenerate(classroomId: String, weekStart: String? = null): BapeWeekDto =
        withFreshAccess { token -> api.classroomBapeGenerate(token, classroomId, weekStart) }
