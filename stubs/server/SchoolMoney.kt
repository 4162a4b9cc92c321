// Stand-in for the app's backend API (the real server is not available here): a classroom committee's money.
// Committee fees and who they apply to, the pending of each student, payments (a guardian's declared payment,
// Schools.kt; the committee's cash record), their review and confirmation, the cash book with its corrections,
// period closes with two signatures and their PDF, and payment reminders. Fees and payments are the schools model's
// (Fee, FeePayment); cash entries, closes and reminders are SchoolDialogsState's (Attendance.kt).
//
// Rules kept here:
//   - Only the classroom's committee or the school's owner handles its money.
//   - A payment moves one step per approval: "pending" (recorded, not reviewed) -> "in_review" (reviewed, or declared
//     by a guardian with a voucher) -> "paid". The person who reviewed it can't confirm it. A rejection needs a reason.
//   - A cash entry is never edited or deleted: a correction adds the opposite entry with the reason. No entry lands on
//     a date inside a closed period.
//   - A close is proposed by one member and closed by the signature of another; a pending close can be cancelled.
//   - A reminder to the group can be sent once a day.
package pe.midanex.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.time.LocalDate

private const val DAY_MS = 24L * 60 * 60 * 1000
private const val MONEY_NOTICE = "Registro declarado por el comité; Maki no custodia ni mueve este dinero"

class CashEntry(
    val id: String,
    val classroomId: String,
    val kind: String,
    val amountMinor: Int,
    val concept: String,
    val note: String?,
    val occurredOn: LocalDate,
    val receiptKey: String?,
    val correctsEntryId: String?,
    val createdBy: String,
    val createdAt: String = isoNow(),
    var corrected: Boolean = false,
)

/** status: "pending" (proposed, one signature), "closed" (two signatures) or "cancelled". */
class CashClose(
    val id: String,
    val classroomId: String,
    val title: String,
    val from: LocalDate,
    val to: LocalDate,
    val proposedBy: String,
    val proposedPosition: String,
    val createdAt: String = isoNow(),
    var status: String = "pending",
    var signedBy: String? = null,
    var signedPosition: String? = null,
    var closedAt: String? = null,
)

class Reminder(
    val id: String,
    val classroomId: String,
    val scope: String,
    val studentId: String?,
    val targetUserId: String?,
    val sentBy: String,
    val studentsPending: Int,
    val amountPendingMinor: Long,
    val message: String,
    val sentAt: Long = System.currentTimeMillis(),
)

@Serializable
data class ClassroomFeeOut(
    val id: String,
    @SerialName("school_id") val schoolId: String,
    val concept: String,
    val kind: String,
    @SerialName("amount_minor") val amountMinor: Int,
    @SerialName("due_date") val dueDate: String?,
    val status: String,
    val selective: Boolean,
    @SerialName("participant_count") val participantCount: Int,
    @SerialName("paid_minor") val paidMinor: Long,
    @SerialName("declared_minor") val declaredMinor: Long,
    @SerialName("paid_count") val paidCount: Int,
    @SerialName("declared_count") val declaredCount: Int,
    @SerialName("pending_count") val pendingCount: Int,
)

@Serializable
data class ParticipantOut(@SerialName("student_id") val studentId: String, @SerialName("student_name") val studentName: String)

@Serializable
data class FeeParticipantsOut(
    @SerialName("fee_id") val feeId: String,
    @SerialName("participant_ids") val participantIds: List<String>,
    val participants: List<ParticipantOut>,
)

@Serializable
data class PendingEntryOut(
    @SerialName("student_id") val studentId: String,
    @SerialName("student_name") val studentName: String,
    @SerialName("expected_minor") val expectedMinor: Long,
    @SerialName("paid_minor") val paidMinor: Long,
    @SerialName("pending_minor") val pendingMinor: Long,
)

@Serializable
data class ClassroomPendingOut(
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    @SerialName("expected_minor") val expectedMinor: Long,
    @SerialName("paid_minor") val paidMinor: Long,
    @SerialName("pending_minor") val pendingMinor: Long,
    val students: List<PendingEntryOut>,
    @SerialName("my_position") val myPosition: String,
)

@Serializable
data class PaymentDecisionOut(val payment: FeePaymentOut, @SerialName("next_step") val nextStep: String?, val message: String)

@Serializable
data class CashEntryOut(
    val id: String,
    val kind: String,
    @SerialName("amount_minor") val amountMinor: Int,
    val concept: String,
    val note: String?,
    @SerialName("occurred_on") val occurredOn: String,
    @SerialName("receipt_url") val receiptUrl: String?,
    @SerialName("corrects_entry_id") val correctsEntryId: String?,
    val corrected: Boolean,
    @SerialName("created_by_name") val createdByName: String,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class CashBookOut(
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    @SerialName("income_minor") val incomeMinor: Long,
    @SerialName("expense_minor") val expenseMinor: Long,
    @SerialName("balance_minor") val balanceMinor: Long,
    val entries: List<CashEntryOut>,
    @SerialName("my_position") val myPosition: String,
    val notice: String,
)

@Serializable
data class CashCloseOut(
    val id: String,
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    val title: String,
    @SerialName("from_date") val fromDate: String,
    @SerialName("to_date") val toDate: String,
    val status: String,
    @SerialName("proposed_by") val proposedBy: String,
    @SerialName("proposed_by_name") val proposedByName: String,
    @SerialName("proposed_position") val proposedPosition: String,
    @SerialName("signed_by") val signedBy: String?,
    @SerialName("signed_by_name") val signedByName: String?,
    @SerialName("signed_position") val signedPosition: String?,
    @SerialName("total_income_minor") val totalIncomeMinor: Long,
    @SerialName("total_expense_minor") val totalExpenseMinor: Long,
    @SerialName("balance_minor") val balanceMinor: Long,
    @SerialName("pending_minor") val pendingMinor: Long,
    @SerialName("pending_students") val pendingStudents: Int,
    @SerialName("closed_at") val closedAt: String?,
    @SerialName("created_at") val createdAt: String,
    @SerialName("my_position") val myPosition: String,
    @SerialName("can_sign") val canSign: Boolean,
    @SerialName("pdf_url") val pdfUrl: String?,
    @SerialName("pending_rows") val pendingRows: List<PendingEntryOut>,
)

@Serializable
data class CashCloseListOut(
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    val closes: List<CashCloseOut>,
    @SerialName("my_position") val myPosition: String,
    val notice: String,
)

@Serializable
data class ReminderOut(
    val id: String,
    @SerialName("classroom_id") val classroomId: String,
    val scope: String,
    @SerialName("sent_by") val sentBy: String,
    @SerialName("sent_by_name") val sentByName: String,
    @SerialName("students_pending") val studentsPending: Int,
    @SerialName("amount_pending_minor") val amountPendingMinor: Long,
    @SerialName("target_user_id") val targetUserId: String?,
    @SerialName("target_student_id") val targetStudentId: String?,
    @SerialName("message_preview") val messagePreview: String,
    @SerialName("posted_to_group") val postedToGroup: Boolean,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class ReminderListOut(
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    @SerialName("pending_minor") val pendingMinor: Long,
    @SerialName("students_pending") val studentsPending: Int,
    @SerialName("can_send_at") val canSendAt: String?,
    val reminders: List<ReminderOut>,
    @SerialName("my_position") val myPosition: String,
)

@Serializable
data class ReminderResultOut(
    val reminder: ReminderOut,
    val message: String,
    @SerialName("direct_conversation_id") val directConversationId: String?,
    @SerialName("next_allowed_at") val nextAllowedAt: String?,
)

fun soles(minor: Long): String = "S/ %d.%02d".format(minor / 100, minor % 100)

private fun positionOf(role: String) = if (role == "owner") "Dirección" else "Comité"

/** The classroom and the caller's role, when the caller is its committee or the school's owner. */
private fun StandInState.moneyClassroom(userId: String, id: String?): Pair<Classroom, String> {
    val (classroom, role) = classroomFor(userId, id)
    if (role != "owner" && role != "committee") forbidden("Solo el comité del aula o la dirección maneja su dinero.")
    return classroom to role
}

private fun StandInState.moneyFee(userId: String, id: String?): Pair<Fee, String> {
    val fee = schools.fees[id] ?: fail(HttpStatusCode.NotFound, "FEE_NOT_FOUND", "No encontramos esa cuota.")
    return fee to moneyClassroom(userId, fee.classroomId).second
}

private fun StandInState.paidOf(feeId: String, studentId: String, statuses: Set<String> = setOf("paid")): Long =
    schools.paymentsOf(feeId, studentId).filter { it.status in statuses }.sumOf { it.amountMinor.toLong() }

private fun StandInState.feeOut(fee: Fee): ClassroomFeeOut {
    val owing = schools.studentsOf(fee.classroomId).filter { schools.feeApplies(fee, it) }
    val paid = owing.map { paidOf(fee.id, it.id) }
    val open = owing.map { paidOf(fee.id, it.id, setOf("pending", "in_review")) }
    val paidCount = paid.count { it >= fee.amountMinor }
    return ClassroomFeeOut(fee.id, fee.schoolId, fee.concept, fee.kind, fee.amountMinor, fee.dueDate, fee.status, fee.selective,
        owing.size, paid.sum(), open.sum(), paidCount, owing.indices.count { paid[it] < fee.amountMinor && open[it] > 0 },
        owing.size - paidCount)
}

/** What each student of the classroom owes in its active fees. */
fun StandInState.pendingRows(classroom: Classroom): List<PendingEntryOut> =
    schools.studentsOf(classroom.id).sortedBy { it.name }.map { student ->
        val fees = schools.fees.values.filter { it.status == "active" && schools.feeApplies(it, student) }
        val expected = fees.sumOf { it.amountMinor.toLong() }
        val paid = fees.sumOf { paidOf(it.id, student.id) }
        PendingEntryOut(student.id, student.name, expected, paid, (expected - paid).coerceAtLeast(0))
    }

private fun StandInState.cashBook(classroom: Classroom, role: String, base: String): CashBookOut {
    val entries = schoolDialogs.cashEntries.values.filter { it.classroomId == classroom.id }
    val income = entries.filter { it.kind == "income" }.sumOf { it.amountMinor.toLong() }
    val expense = entries.filter { it.kind == "expense" }.sumOf { it.amountMinor.toLong() }
    return CashBookOut(classroom.id, classroom.name, income, expense, income - expense, entries.reversed().map {
        CashEntryOut(it.id, it.kind, it.amountMinor, it.concept, it.note, it.occurredOn.toString(), it.receiptKey?.let { k -> mediaUrl(base, k) },
            it.correctsEntryId, it.corrected, userName(it.createdBy) ?: "", it.createdAt)
    }, positionOf(role), MONEY_NOTICE)
}

private fun StandInState.addCashEntry(entry: CashEntry) {
    if (schoolDialogs.closes.values.any { it.classroomId == entry.classroomId && it.status == "closed" && entry.occurredOn in it.from..it.to })
        fail(HttpStatusCode.Conflict, "PERIOD_CLOSED", "Ese día está en un periodo ya cerrado: la caja no acepta movimientos ahí.")
    schoolDialogs.cashEntries[entry.id] = entry
}

private fun StandInState.closeOut(c: CashClose, userId: String, base: String): CashCloseOut {
    val classroom = schools.classrooms.getValue(c.classroomId)
    val entries = schoolDialogs.cashEntries.values.filter { it.classroomId == c.classroomId }
    fun sum(kind: String, upTo: Boolean) = entries.filter { it.kind == kind && it.occurredOn <= c.to && (upTo || it.occurredOn >= c.from) }
        .sumOf { it.amountMinor.toLong() }
    val rows = pendingRows(classroom).filter { it.pendingMinor > 0 }
    val role = classroomRole(userId, classroom) ?: ""
    return CashCloseOut(c.id, c.classroomId, classroom.name, c.title, c.from.toString(), c.to.toString(), c.status, c.proposedBy,
        userName(c.proposedBy) ?: "", c.proposedPosition, c.signedBy, userName(c.signedBy), c.signedPosition,
        sum("income", false), sum("expense", false), sum("income", true) - sum("expense", true), rows.sumOf { it.pendingMinor },
        rows.size, c.closedAt, c.createdAt, positionOf(role), c.status == "pending" && c.proposedBy != userId,
        "$base/v1/cash/closes/${c.id}/pdf", rows)
}

/** A one-page PDF (Helvetica, WinAnsi) with [lines] of text. */
fun simplePdf(lines: List<String>): ByteArray {
    val text = lines.joinToString("", "BT /F1 11 Tf 15 TL 50 800 Td\n", "ET") {
        "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*\n"
    }.toByteArray(Charsets.ISO_8859_1)
    val out = ByteArrayOutputStream()
    fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    val offsets = mutableListOf<Int>()
    w("%PDF-1.4\n")
    listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    ).forEachIndexed { i, obj -> offsets += out.size(); w("${i + 1} 0 obj\n$obj\nendobj\n") }
    offsets += out.size()
    w("5 0 obj\n<< /Length ${text.size} >>\nstream\n")
    out.write(text)
    w("\nendstream\nendobj\n")
    val xref = out.size()
    w("xref\n0 6\n0000000000 65535 f \n")
    offsets.forEach { w("%010d 00000 n \n".format(it)) }
    w("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}

private fun StandInState.reminderOut(r: Reminder) = ReminderOut(r.id, r.classroomId, r.scope, r.sentBy, userName(r.sentBy) ?: "",
    r.studentsPending, r.amountPendingMinor, r.targetUserId, r.studentId, r.message, r.scope == "group", isoAt(r.sentAt))

private fun StandInState.nextGroupReminder(classroomId: String): Long? =
    schoolDialogs.reminders.lastOrNull { it.classroomId == classroomId && it.scope == "group" }?.let { it.sentAt + DAY_MS }
        ?.takeIf { it > System.currentTimeMillis() }

private fun StandInState.decision(p: FeePayment, base: String, next: String?, message: String) =
    PaymentDecisionOut(paymentOut(p, base), next, message)

fun Route.schoolMoneyRoutes(state: StandInState) {
    val s = state.schools
    val d = state.schoolDialogs

    get("/v1/classrooms/{id}/fees") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val classroom = state.moneyClassroom(auth.user.id, call.parameters["id"]).first
            s.fees.values.filter { it.classroomId == classroom.id }.reversed().map { state.feeOut(it) }
        }
        call.respond(out)
    }

    // Body: { concept, kind, amount_minor, due_date?, participant_ids } — no participants: the whole classroom.
    post("/v1/classrooms/{id}/fees") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val concept = b.str("concept")?.trim()?.takeIf { it.length >= 3 } ?: badRequest("INVALID_CONCEPT", "El concepto va con 3 letras o más.")
        val amount = b.long("amount_minor")?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: badRequest("INVALID_AMOUNT", "El monto no es válido.")
        val due = b.str("due_date")?.trim()?.ifEmpty { null }?.also {
            runCatching { LocalDate.parse(it) }.getOrNull() ?: badRequest("INVALID_DUE_DATE", "La fecha va como 2026-03-31.")
        }
        val ids = (b["participant_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val out = state.tx {
            val classroom = state.moneyClassroom(auth.user.id, call.parameters["id"]).first
            val enrolled = s.studentsOf(classroom.id).map { it.id }.toSet()
            val fee = Fee(state.newId(), classroom.schoolId, classroom.id, concept, b.str("kind")?.trim() ?: "monthly", amount, due,
                "committee", auth.user.id, selective = ids.isNotEmpty())
            fee.participantIds += ids.filter { it in enrolled }
            s.fees[fee.id] = fee
            state.feeOut(fee)
        }
        call.respond(HttpStatusCode.Created, out)
    }

    get("/v1/fees/{id}/participants") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val fee = state.moneyFee(auth.user.id, call.parameters["id"]).first
            val students = s.studentsOf(fee.classroomId).filter { s.feeApplies(fee, it) }
            FeeParticipantsOut(fee.id, if (fee.selective) fee.participantIds.toList() else emptyList(),
                students.map { ParticipantOut(it.id, it.name) })
        }
        call.respond(out)
    }

    // Body: { student_ids } — an empty list gives the fee back to the whole classroom.
    put("/v1/fees/{id}/participants") {
        val auth = call.requireAuth(state)
        val ids = (call.jsonBody()["student_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        state.tx {
            val fee = state.moneyFee(auth.user.id, call.parameters["id"]).first
            val enrolled = s.studentsOf(fee.classroomId).map { it.id }.toSet()
            fee.participantIds.clear()
            fee.participantIds += ids.filter { it in enrolled }
            fee.selective = fee.participantIds.isNotEmpty()
        }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/v1/fees/{id}/close") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val fee = state.moneyFee(auth.user.id, call.parameters["id"]).first
            fee.status = "closed"
            state.feeOut(fee)
        }
        call.respond(out)
    }

    get("/v1/classrooms/{id}/fees/pending") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val (classroom, role) = state.moneyClassroom(auth.user.id, call.parameters["id"])
            val rows = state.pendingRows(classroom)
            ClassroomPendingOut(classroom.id, classroom.name, rows.sumOf { it.expectedMinor }, rows.sumOf { it.paidMinor },
                rows.sumOf { it.pendingMinor }, rows, positionOf(role))
        }
        call.respond(out)
    }

    get("/v1/classrooms/{id}/fees/payments") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val classroom = state.moneyClassroom(auth.user.id, call.parameters["id"]).first
            s.payments.values.filter { s.fees[it.feeId]?.classroomId == classroom.id }.reversed().map { state.paymentOut(it, call.publicBase()) }
        }
        call.respond(out)
    }

    // One step per approval: a recorded payment is reviewed, a reviewed or declared one is confirmed by another person.
    post("/v1/payments/{id}/approve") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val p = s.payments[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "PAYMENT_NOT_FOUND", "No encontramos ese abono.")
            state.moneyFee(auth.user.id, p.feeId)
            when (p.status) {
                "pending" -> {
                    p.status = "in_review"
                    p.decidedBy = auth.user.id
                    state.decision(p, call.publicBase(), "confirm", "Abono revisado: falta que otra persona del comité lo confirme.")
                }
                "in_review" -> {
                    if (p.decidedBy == auth.user.id) fail(HttpStatusCode.Conflict, "SAME_PERSON", "La confirmación la hace otra persona del comité.")
                    p.status = "paid"
                    p.decidedBy = auth.user.id
                    state.decision(p, call.publicBase(), null, "Abono confirmado: quedó como pagado.")
                }
                else -> fail(HttpStatusCode.Conflict, "PAYMENT_DECIDED", "Ese abono ya se resolvió.")
            }
        }
        call.respond(out)
    }

    // Body: { reason } — told to the family.
    post("/v1/payments/{id}/reject") {
        val auth = call.requireAuth(state)
        val reason = call.jsonBody().str("reason")?.trim()?.takeIf { it.length >= 3 }
            ?: badRequest("REASON_REQUIRED", "Escribe el motivo del rechazo (3 letras o más).")
        val out = state.tx {
            val p = s.payments[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "PAYMENT_NOT_FOUND", "No encontramos ese abono.")
            state.moneyFee(auth.user.id, p.feeId)
            if (p.status != "pending" && p.status != "in_review") fail(HttpStatusCode.Conflict, "PAYMENT_DECIDED", "Ese abono ya se resolvió.")
            p.status = "rejected"
            p.rejectReason = reason
            p.decidedBy = auth.user.id
            state.decision(p, call.publicBase(), null, "Abono rechazado: la familia ve el motivo.")
        }
        call.respond(out)
    }

    get("/v1/classrooms/{id}/cash") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val (classroom, role) = state.moneyClassroom(auth.user.id, call.parameters["id"])
            state.cashBook(classroom, role, call.publicBase())
        }
        call.respond(out)
    }

    // Body: { content_type, size_bytes } — a slot for a receipt photo.
    post("/v1/classrooms/{id}/cash/receipt-url") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            state.moneyClassroom(auth.user.id, call.parameters["id"])
            val slot = state.newUpload(auth.user.id, "receipt", b.str("content_type"), b.long("size_bytes"), call.publicBase())
            SlotOut(slot.key, slot.uploadUrl, slot.expiresIn, slot.contentType)
        }
        call.respond(out)
    }

    // Body: { kind: "income"|"expense", amount_minor, concept, occurred_on?, note?, receipt_key? }.
    post("/v1/classrooms/{id}/cash") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val kind = b.str("kind")?.trim()?.takeIf { it == "income" || it == "expense" } ?: badRequest("INVALID_KIND", "El movimiento es entrada o salida.")
        val amount = b.long("amount_minor")?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: badRequest("INVALID_AMOUNT", "El monto no es válido.")
        val concept = b.str("concept")?.trim()?.takeIf { it.length >= 3 } ?: badRequest("INVALID_CONCEPT", "El concepto va con 3 letras o más.")
        val day = b.str("occurred_on")?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() ?: badRequest("INVALID_DATE", "La fecha va como 2026-03-31.") }
        val out = state.tx {
            val (classroom, role) = state.moneyClassroom(auth.user.id, call.parameters["id"])
            val receipt = b.str("receipt_key")?.trim()?.let { state.ownedUpload(it, auth.user.id).also { m -> m.confirmed = true }.key }
            state.addCashEntry(CashEntry(state.newId(), classroom.id, kind, amount, concept, b.str("note")?.trim()?.ifEmpty { null },
                day ?: limaToday(), receipt, null, auth.user.id))
            state.cashBook(classroom, role, call.publicBase())
        }
        call.respond(out)
    }

    // Body: { reason, occurred_on? } — adds the opposite entry; the corrected one stays, marked.
    post("/v1/cash/{id}/correct") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val reason = b.str("reason")?.trim()?.takeIf { it.length >= 5 } ?: badRequest("REASON_REQUIRED", "Escribe el motivo de la corrección (5 letras o más).")
        val out = state.tx {
            val entry = d.cashEntries[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "ENTRY_NOT_FOUND", "No encontramos ese movimiento.")
            val (classroom, role) = state.moneyClassroom(auth.user.id, entry.classroomId)
            if (entry.corrected || entry.correctsEntryId != null) fail(HttpStatusCode.Conflict, "ALREADY_CORRECTED", "Ese movimiento ya tiene su corrección.")
            state.addCashEntry(CashEntry(state.newId(), classroom.id, if (entry.kind == "income") "expense" else "income", entry.amountMinor,
                "Corrección: ${entry.concept}", reason, b.str("occurred_on")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: limaToday(),
                null, entry.id, auth.user.id))
            entry.corrected = true
            state.cashBook(classroom, role, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/classrooms/{id}/cash/closes") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val (classroom, role) = state.moneyClassroom(auth.user.id, call.parameters["id"])
            CashCloseListOut(classroom.id, classroom.name,
                d.closes.values.filter { it.classroomId == classroom.id }.reversed().map { state.closeOut(it, auth.user.id, call.publicBase()) },
                positionOf(role), MONEY_NOTICE)
        }
        call.respond(out)
    }

    // Body: { title, from_date, to_date } — the first signature.
    post("/v1/classrooms/{id}/cash/close") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val title = b.str("title")?.trim()?.takeIf { it.length >= 3 } ?: badRequest("INVALID_TITLE", "El título va con 3 letras o más.")
        val from = b.str("from_date")?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
        val to = b.str("to_date")?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
        if (from == null || to == null || to < from) badRequest("INVALID_RANGE", "El rango va de una fecha a otra igual o posterior.")
        val out = state.tx {
            val (classroom, role) = state.moneyClassroom(auth.user.id, call.parameters["id"])
            if (d.closes.values.any { it.classroomId == classroom.id && it.status != "cancelled" && it.from <= to && from <= it.to })
                fail(HttpStatusCode.Conflict, "CLOSE_OVERLAP", "Ese rango se cruza con otro cierre.")
            val close = CashClose(state.newId(), classroom.id, title, from, to, auth.user.id, positionOf(role))
            d.closes[close.id] = close
            state.closeOut(close, auth.user.id, call.publicBase())
        }
        call.respond(HttpStatusCode.Created, out)
    }

    post("/v1/cash/closes/{id}/sign") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val close = d.closes[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "CLOSE_NOT_FOUND", "No encontramos ese cierre.")
            val role = state.moneyClassroom(auth.user.id, close.classroomId).second
            if (close.status != "pending") fail(HttpStatusCode.Conflict, "CLOSE_DECIDED", "Ese cierre ya no espera firma.")
            if (close.proposedBy == auth.user.id) fail(HttpStatusCode.Conflict, "SAME_PERSON", "La segunda firma la pone otra persona del comité.")
            close.status = "closed"
            close.signedBy = auth.user.id
            close.signedPosition = positionOf(role)
            close.closedAt = isoNow()
            state.closeOut(close, auth.user.id, call.publicBase())
        }
        call.respond(out)
    }

    post("/v1/cash/closes/{id}/cancel") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val close = d.closes[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "CLOSE_NOT_FOUND", "No encontramos ese cierre.")
            state.moneyClassroom(auth.user.id, close.classroomId)
            if (close.status != "pending") fail(HttpStatusCode.Conflict, "CLOSE_DECIDED", "Un cierre firmado ya no se anula.")
            close.status = "cancelled"
            state.closeOut(close, auth.user.id, call.publicBase())
        }
        call.respond(out)
    }

    get("/v1/cash/closes/{id}/pdf") {
        val auth = call.requireAuth(state)
        val bytes = state.tx {
            val close = d.closes[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "CLOSE_NOT_FOUND", "No encontramos ese cierre.")
            state.moneyClassroom(auth.user.id, close.classroomId)
            val c = state.closeOut(close, auth.user.id, call.publicBase())
            val entries = d.cashEntries.values.filter { it.classroomId == close.classroomId && it.occurredOn in close.from..close.to }
            simplePdf(listOf("Cierre de caja - ${c.classroomName}", c.title, "Del ${c.fromDate} al ${c.toDate} - ${c.status}", "") +
                entries.map { "${it.occurredOn}  ${if (it.kind == "income") "+" else "-"}${soles(it.amountMinor.toLong())}  ${it.concept}" } +
                listOf("", "Ingresos: ${soles(c.totalIncomeMinor)}", "Egresos: ${soles(c.totalExpenseMinor)}", "Saldo al cierre: ${soles(c.balanceMinor)}",
                    "Pendiente de familias: ${soles(c.pendingMinor)} en ${c.pendingStudents} alumno(s)", "",
                    "Propone: ${c.proposedByName} (${c.proposedPosition})",
                    "Firma: ${c.signedByName?.let { "$it (${c.signedPosition})" } ?: "pendiente"}", MONEY_NOTICE))
        }
        call.respondBytes(bytes, ContentType.Application.Pdf)
    }

    get("/v1/classrooms/{id}/reminders") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val (classroom, role) = state.moneyClassroom(auth.user.id, call.parameters["id"])
            val owing = state.pendingRows(classroom).filter { it.pendingMinor > 0 }
            ReminderListOut(classroom.id, classroom.name, owing.sumOf { it.pendingMinor }, owing.size,
                state.nextGroupReminder(classroom.id)?.let { isoAt(it) },
                d.reminders.filter { it.classroomId == classroom.id }.reversed().map { state.reminderOut(it) }, positionOf(role))
        }
        call.respond(out)
    }

    // Body: { scope: "group"|"individual", student_id? } — the total to the group, or one family's detail.
    post("/v1/classrooms/{id}/reminders") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val scope = b.str("scope")?.trim()?.takeIf { it == "group" || it == "individual" } ?: badRequest("INVALID_SCOPE", "El recordatorio va al grupo o a una familia.")
        val out = state.tx {
            val classroom = state.moneyClassroom(auth.user.id, call.parameters["id"]).first
            val owing = state.pendingRows(classroom).filter { it.pendingMinor > 0 }
            if (owing.isEmpty()) fail(HttpStatusCode.Conflict, "NOTHING_PENDING", "El aula no tiene pendientes.")
            val reminder = if (scope == "group") {
                state.nextGroupReminder(classroom.id)?.let {
                    fail(HttpStatusCode.Conflict, "REMINDER_TOO_SOON", "Ya se recordó al grupo: se puede volver a enviar desde ${isoAt(it)}.")
                }
                Reminder(state.newId(), classroom.id, scope, null, null, auth.user.id, owing.size, owing.sumOf { it.pendingMinor },
                    "Recordatorio del comité de ${classroom.name}: quedan ${soles(owing.sumOf { it.pendingMinor })} pendientes " +
                        "en ${owing.size} alumno(s). El detalle de cada familia va por chat directo.")
            } else {
                val row = owing.firstOrNull { it.studentId == b.str("student_id") } ?: badRequest("INVALID_STUDENT", "Elige una familia con pendiente.")
                Reminder(state.newId(), classroom.id, scope, row.studentId, s.students[row.studentId]?.guardianIds?.firstOrNull(),
                    auth.user.id, 1, row.pendingMinor, "Hola, del comité de ${classroom.name}: ${row.studentName} tiene pendiente ${soles(row.pendingMinor)}.")
            }
            d.reminders += reminder
            ReminderResultOut(state.reminderOut(reminder), reminder.message, null, state.nextGroupReminder(classroom.id)?.let { isoAt(it) })
        }
        call.respond(out)
    }
}
