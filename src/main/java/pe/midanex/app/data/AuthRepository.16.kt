package pe.midanex.app.data

/**
 * Every call gets its access token from withFreshAccess before reaching the API.
 */
class AuthRepository(
    private val api: AuthApi = AuthApi(),
) {

    // ── Cuotas del aula ─────────────────────────────────────────────────────────

    suspend fun classroomFeeCreate(
        classroomId: String, concept: String, kind: String,
        amountMinor: Int, dueDate: String, participantIds: List<String>,
    ): ClassroomFeeDto =
        withFreshAccess { at ->
            api.classroomFeeCreate(at, classroomId, concept, kind, amountMinor, dueDate, participantIds)
        }

    /** Fija el grupo objetivo de una cuota. */
    suspend fun classroomFeeParticipants(feeId: String, studentIds: List<String>) {
        // The result of the call is dropped, so callers get Unit and must read the group again to
        // see it.
        withFreshAccess { at -> api.feeParticipantsSet(at, feeId, studentIds) }
    }

    /**
     * Overload without a list reads the target group; the one above, with studentIds, replaces it.
     * Only the argument list tells them apart.
     */
    suspend fun classroomFeeParticipants(feeId: String): FeeParticipantsDto =
        withFreshAccess { at -> api.feeParticipants(at, feeId) }

    suspend fun classroomPending(classroomId: String): ClassroomPendingDto =
        withFreshAccess { at -> api.classroomPending(at, classroomId) }

    suspend fun classroomPayments(classroomId: String): List<FeePaymentDto> =
        withFreshAccess { at -> api.classroomPayments(at, classroomId) }

    /** Registra el pago en efectivo de una cuota para un alumno. */
    suspend fun classroomChargeCash(
        feeId: String, studentId: String, amountMinor: Int,
    ): FeePaymentDto = withFreshAccess { at ->
        api.feePaymentDeclare(at, feeId, studentId, "cash", null, amountMinor)
    }

    suspend fun feePaymentApprove(paymentId: String): FeePaymentDecisionDto =
        withFreshAccess { at -> api.feePaymentApprove(at, paymentId) }
    suspend fun feePaymentReject(paymentId: String, reason: String): FeePaymentDecisionDto =
        withFreshAccess { at -> api.feePaymentReject(at, paymentId, reason) }

    // ── Libro de caja ────────────────────────────────────────────────────────────

    suspend fun classroomCash(classroomId: String): CashBookDto =
        withFreshAccess { at -> api.classroomCash(at, classroomId) }

    /**
     * Amount is in minor units; note and receiptBytes may be null and are forwarded as given. The
     * whole cash book comes back, not the new entry.
     */
    @OptIn(kotlin.ExperimentalStdlibApi::class)
    suspend fun classroomCashAdd(
        classroomId: String, kind: String, amountMinor: Int,
        concept: String, note: String?, receiptBytes: ByteArray?,
    ): CashBookDto = withFreshAccess { at ->
        api.classroomCashAdd(at, classroomId, kind, amountMinor, concept, note, receiptBytes)
    }

    /**
     * Correction targets one entry by id and needs a reason; the updated cash book is returned.
     */
    suspend fun classroomCashCorrect(entryId: String, reason: String): CashBookDto =
        withFreshAccess { at -> api.classroomCashCorrect(at, entryId, reason) }

}
