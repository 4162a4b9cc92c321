// Stand-in for the app's backend API (the real server is not available here): a classroom's BAPE turns, student
// transfer certificates, homework submissions and a live class's waiting room. Builds on the schools model
// (Schools.kt); its own records are SchoolDialogsState's (Attendance.kt).
//
// Rules kept here:
//   - BAPE: one guardian a school day (Monday to Friday), in alphabetical order of the guardians, and each new week
//     goes on from where the last one stopped. The committee or the owner builds the week and skips a turn with a reason.
//   - Transfers: the owner issues a certificate with the minimum (names, grade, section, year) and a 10-character code
//     valid 30 days; it can be voided until it is redeemed. Redeeming it in a classroom of another school enrolls the
//     student there (and they leave the first one); in the same school it moves them to that classroom; in the
//     classroom they stand in it only links the certificate's record to them.
//   - Submissions: a student or a guardian uploads the file while the assignment is open; the course's teacher (or an
//     owner) reviews it, with no grade, or returns it with a reason, and then the family can send another.
//   - Waiting room: only the teacher who opened the class admits or refuses who waits.
package pe.midanex.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.TemporalAdjusters

private const val TRANSFER_DAYS = 30
private const val TRANSFER_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private val WEEKDAYS = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes")

class BapeSlot(
    val id: String,
    val classroomId: String,
    val weekStart: LocalDate,
    val date: LocalDate,
    val position: Int,
    val guardianId: String,
    val studentId: String,
    var status: String = "pending",
    var skipReason: String? = null,
)

/** status: "issued", "redeemed" or "void" (an issued one past its date reads "expired"). */
class Transfer(
    val id: String,
    val studentId: String,
    val schoolId: String,
    val studentCode: String,
    val code: String,
    val issuedBy: String,
    val payload: TransferPayloadOut,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = createdAt + TRANSFER_DAYS * 24L * 60 * 60 * 1000,
    var status: String = "issued",
    var redeemedAt: Long? = null,
    var redeemedBySchool: String? = null,
    var redeemedStudentId: String? = null,
)

/** status: "entregado", "revisado" or "devuelto". */
class Submission(
    val id: String,
    val assignmentId: String,
    val studentId: String,
    val mediaKey: String,
    val fileName: String?,
    val note: String?,
    val submittedBy: String,
    var status: String = "entregado",
    var reviewComment: String? = null,
    var reviewedBy: String? = null,
    var returnedReason: String? = null,
)

@Serializable
data class BapeSlotOut(
    val id: String,
    val date: String,
    val weekday: String,
    val position: Int,
    @SerialName("guardian_name") val guardianName: String,
    @SerialName("student_name") val studentName: String,
    val status: String,
    @SerialName("skip_reason") val skipReason: String?,
    @SerialName("can_skip") val canSkip: Boolean,
)

@Serializable
data class BapeWeekOut(
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    @SerialName("week_start") val weekStart: String,
    val guardians: Int,
    val slots: List<BapeSlotOut>,
    @SerialName("my_position") val myPosition: String,
    val notice: String,
)

@Serializable
data class TransferPayloadOut(
    @SerialName("first_names") val firstNames: String,
    @SerialName("last_names") val lastNames: String,
    @SerialName("birth_date") val birthDate: String?,
    val level: String,
    val grade: Int,
    val section: String,
    val year: Int,
    @SerialName("school_name") val schoolName: String,
)

@Serializable
data class TransferOut(
    val id: String,
    @SerialName("student_id") val studentId: String,
    @SerialName("student_code") val studentCode: String,
    val code: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("days_left") val daysLeft: Int,
    val status: String,
    @SerialName("issued_by_name") val issuedByName: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("redeemed_at") val redeemedAt: String?,
    @SerialName("redeemed_by_school") val redeemedBySchool: String?,
    @SerialName("redeemed_student_id") val redeemedStudentId: String?,
    val payload: TransferPayloadOut,
    @SerialName("csv_url") val csvUrl: String,
    val notice: String,
)

@Serializable
data class SubmissionOut(
    val id: String,
    val status: String,
    @SerialName("student_name") val studentName: String,
    @SerialName("can_review") val canReview: Boolean,
    @SerialName("can_replace") val canReplace: Boolean,
    @SerialName("file_name") val fileName: String?,
    val note: String?,
    @SerialName("review_comment") val reviewComment: String?,
    @SerialName("returned_reason") val returnedReason: String?,
    @SerialName("reviewed_by_name") val reviewedByName: String?,
)

@Serializable
data class SubmissionsOut(
    @SerialName("assignment_id") val assignmentId: String,
    val title: String,
    @SerialName("due_at") val dueAt: String?,
    val closed: Boolean,
    @SerialName("can_review") val canReview: Boolean,
    val mine: SubmissionOut?,
    val submissions: List<SubmissionOut>,
    val notice: String,
)

@Serializable
data class WaitingRowOut(
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("joined_at") val joinedAt: String,
    @SerialName("waiting_minutes") val waitingMinutes: Int,
)

@Serializable
data class WaitingOut(
    @SerialName("session_id") val sessionId: String,
    @SerialName("course_id") val courseId: String,
    val status: String,
    val waiting: Int,
    val rows: List<WaitingRowOut>,
    @SerialName("can_admit") val canAdmit: Boolean,
)

private fun staffOf(role: String) = role == "owner" || role == "committee"

// ---- BAPE ----

/** The classroom's guardians (with the student each one answers for), in alphabetical order. */
private fun StandInState.bapeGuardians(classroom: Classroom): List<Pair<String, Student>> =
    schools.studentsOf(classroom.id).flatMap { st -> st.guardianIds.map { it to st } }.sortedBy { userName(it.first)?.lowercase() }

private fun StandInState.bapeWeek(classroom: Classroom, role: String, weekStart: LocalDate?): BapeWeekOut {
    val mine = schoolDialogs.bapeSlots.values.filter { it.classroomId == classroom.id }
    val week = weekStart ?: mine.maxOfOrNull { it.weekStart } ?: limaToday().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val slots = mine.filter { it.weekStart == week }.sortedBy { it.date }.map {
        BapeSlotOut(it.id, it.date.toString(), WEEKDAYS[it.date.dayOfWeek.value - 1], it.position, userName(it.guardianId) ?: "",
            schools.students[it.studentId]?.name ?: "", it.status, it.skipReason, staffOf(role) && it.status == "pending")
    }
    return BapeWeekOut(classroom.id, classroom.name, week.toString(), bapeGuardians(classroom).size, slots,
        if (role == "owner") "Dirección" else role, "Turnos por orden alfabético con rotación semanal; el comité puede saltar uno con motivo")
}

// ---- transfers ----

private fun StandInState.transferOut(t: Transfer, base: String, notice: String = "Constancia mínima: sin notas, sin cursos y sin apoderados"): TransferOut {
    val now = System.currentTimeMillis()
    val status = if (t.status == "issued" && t.expiresAt <= now) "expired" else t.status
    return TransferOut(t.id, t.studentId, t.studentCode, t.code, isoAt(t.expiresAt),
        ((t.expiresAt - now + 86_399_999) / 86_400_000).toInt().coerceAtLeast(0), status, userName(t.issuedBy) ?: "", isoAt(t.createdAt),
        t.redeemedAt?.let { isoAt(it) }, t.redeemedBySchool, t.redeemedStudentId, t.payload, "$base/v1/transfers/${t.id}/csv", notice)
}

private fun csvField(value: Any?): String = value?.toString().orEmpty().let { if (it.any { c -> c == ',' || c == '"' || c == '\n' }) "\"${it.replace("\"", "\"\"")}\"" else it }

// ---- submissions ----

private fun StandInState.submissionOut(sub: Submission, reviewer: Boolean, closed: Boolean) = SubmissionOut(
    sub.id, sub.status, schools.students[sub.studentId]?.name ?: "", reviewer && sub.status != "revisado",
    !reviewer && !closed && sub.status != "revisado", sub.fileName, sub.note, sub.reviewComment, sub.returnedReason, userName(sub.reviewedBy),
)

private fun Assignment.closed(): Boolean = dueAt?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
    ?.let { it < System.currentTimeMillis() } ?: false

/** The assignment and whether [userId] reviews it (an owner or a teacher of the school). */
private fun StandInState.assignmentFor(userId: String, id: String?): Triple<Assignment, Course, Boolean> {
    val a = schools.assignments[id] ?: fail(HttpStatusCode.NotFound, "ASSIGNMENT_NOT_FOUND", "No encontramos esa tarea.")
    val (course, role) = courseFor(userId, a.courseId)
    return Triple(a, course, role == "owner" || role == "teacher")
}

/** The student of the course's classroom that [userId] hands in for (a guardian of them, or the student). */
private fun StandInState.submitterStudent(userId: String, course: Course, studentId: String?): Student =
    schools.studentsOf(course.classroomId).firstOrNull { it.id == studentId && (userId in it.guardianIds || it.userId == userId) }
        ?: forbidden("Solo el alumno o su apoderado entrega esta tarea.")

private fun StandInState.latestSubmission(assignmentId: String, studentId: String): Submission? =
    schoolDialogs.submissions.values.lastOrNull { it.assignmentId == assignmentId && it.studentId == studentId }

private fun StandInState.reviewedSubmission(userId: String, id: String?): Submission {
    val sub = schoolDialogs.submissions[id] ?: fail(HttpStatusCode.NotFound, "SUBMISSION_NOT_FOUND", "No encontramos esa entrega.")
    if (!assignmentFor(userId, sub.assignmentId).third) forbidden("Solo el profesor revisa las entregas.")
    if (sub.status == "revisado") fail(HttpStatusCode.Conflict, "ALREADY_REVIEWED", "Esa entrega ya está revisada.")
    return sub
}

private fun StandInState.liveSessionFor(userId: String, id: String?): ClassSession {
    val session = schools.classSessions[id] ?: fail(HttpStatusCode.NotFound, "SESSION_NOT_FOUND", "Esa clase no existe.")
    courseFor(userId, session.courseId)
    return session
}

fun Route.schoolExtrasRoutes(state: StandInState) {
    val s = state.schools
    val d = state.schoolDialogs

    get("/v1/classrooms/{id}/bape") {
        val auth = call.requireAuth(state)
        val week = call.request.queryParameters["week_start"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val out = state.tx {
            val (classroom, role) = state.classroomFor(auth.user.id, call.parameters["id"])
            state.bapeWeek(classroom, role, week)
        }
        call.respond(out)
    }

    // Body: { week_start? } — builds the next week (this one when none was built), going on with the rotation.
    post("/v1/classrooms/{id}/bape") {
        val auth = call.requireAuth(state)
        val asked = call.jsonBody().str("week_start")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val out = state.tx {
            val (classroom, role) = state.classroomFor(auth.user.id, call.parameters["id"])
            if (!staffOf(role)) forbidden("Solo el comité del aula o la dirección arma los turnos.")
            val guardians = state.bapeGuardians(classroom)
            if (guardians.isEmpty()) fail(HttpStatusCode.Conflict, "NO_GUARDIANS", "El aula todavía no tiene apoderados vinculados.")
            val built = d.bapeSlots.values.filter { it.classroomId == classroom.id }
            val last = built.maxWithOrNull(compareBy({ it.weekStart }, { it.date }))
            val week = asked?.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                ?: last?.weekStart?.plusWeeks(1) ?: limaToday().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            if (built.any { it.weekStart == week }) fail(HttpStatusCode.Conflict, "WEEK_EXISTS", "Esa semana ya tiene sus turnos.")
            val start = last?.position ?: 0
            repeat(5) { day ->
                val index = (start + day) % guardians.size
                val (guardianId, student) = guardians[index]
                val slot = BapeSlot(state.newId(), classroom.id, week, week.plusDays(day.toLong()), index + 1, guardianId, student.id)
                d.bapeSlots[slot.id] = slot
            }
            state.bapeWeek(classroom, role, week)
        }
        call.respond(out)
    }

    // Body: { reason }.
    post("/v1/bape/{id}/skip") {
        val auth = call.requireAuth(state)
        val reason = call.jsonBody().str("reason")?.trim()?.takeIf { it.length >= 3 } ?: badRequest("REASON_REQUIRED", "Escribe el motivo (3 letras o más).")
        val out = state.tx {
            val slot = d.bapeSlots[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "SLOT_NOT_FOUND", "No encontramos ese turno.")
            val (classroom, role) = state.classroomFor(auth.user.id, slot.classroomId)
            if (!staffOf(role)) forbidden("Solo el comité del aula o la dirección salta un turno.")
            if (slot.status != "pending") fail(HttpStatusCode.Conflict, "SLOT_DECIDED", "Ese turno ya no está pendiente.")
            slot.status = "skipped"
            slot.skipReason = reason
            state.bapeWeek(classroom, role, slot.weekStart)
        }
        call.respond(out)
    }

    get("/v1/students/{id}/transfers") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val student = s.students[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "STUDENT_NOT_FOUND", "No encontramos a ese alumno.")
            state.ownedSchool(auth.user.id, student.schoolId)
            d.transfers.values.filter { it.studentId == student.id }.reversed().map { state.transferOut(it, call.publicBase()) }
        }
        call.respond(out)
    }

    post("/v1/students/{id}/transfers") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val student = s.students[call.parameters["id"]]?.takeIf { it.status == "active" }
                ?: fail(HttpStatusCode.NotFound, "STUDENT_NOT_FOUND", "No encontramos a ese alumno.")
            val school = state.ownedSchool(auth.user.id, student.schoolId)
            val now = System.currentTimeMillis()
            if (d.transfers.values.any { it.studentId == student.id && it.status == "issued" && it.expiresAt > now })
                fail(HttpStatusCode.Conflict, "TRANSFER_ACTIVE", "El alumno ya tiene una constancia vigente: anúlala antes de emitir otra.")
            val classroom = s.classrooms.getValue(student.classroomId)
            val names = student.name.trim().split(Regex("\\s+"))
            var code: String
            do code = (1..10).map { TRANSFER_CHARS.random() }.joinToString("") while (d.transfers.values.any { it.code == code })
            val t = Transfer(state.newId(), student.id, school.id, student.codeNumber.toString(), code, auth.user.id,
                TransferPayloadOut(names.first(), names.drop(1).joinToString(" "), null, classroom.level, classroom.grade, classroom.section,
                    limaToday().year, school.name))
            d.transfers[t.id] = t
            state.transferOut(t, call.publicBase())
        }
        call.respond(HttpStatusCode.Created, out)
    }

    post("/v1/transfers/{id}/void") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val t = d.transfers[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "TRANSFER_NOT_FOUND", "No encontramos esa constancia.")
            state.ownedSchool(auth.user.id, t.schoolId)
            if (t.status != "issued") fail(HttpStatusCode.Conflict, "TRANSFER_CLOSED", "Esa constancia ya no se puede anular.")
            t.status = "void"
            state.transferOut(t, call.publicBase())
        }
        call.respond(out)
    }

    // Body: { code, classroom_id } — the receiving school enrolls the student in its classroom (or, from the student's
    // own classroom, the certificate is marked redeemed and linked to them).
    post("/v1/transfers/redeem") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val code = b.str("code")?.trim()?.uppercase().orEmpty()
        val out = state.tx {
            val (classroom, role) = state.classroomFor(auth.user.id, b.str("classroom_id"))
            if (role != "owner") forbidden("Solo la dirección del colegio matricula con una constancia.")
            val t = d.transfers.values.firstOrNull { it.code == code && it.status == "issued" && it.expiresAt > System.currentTimeMillis() }
                ?: fail(HttpStatusCode.NotFound, "TRANSFER_NOT_FOUND", "Ese código no existe, venció o ya se usó.")
            val student = s.students.getValue(t.studentId)
            val here = student.status == "active" && student.classroomId == classroom.id
            val enrolled = if (student.schoolId == classroom.schoolId) {
                student.also { it.classroomId = classroom.id }
            } else {
                student.status = "transferred"
                Student(state.newId(), classroom.schoolId, classroom.id, student.name, s.nextCodeNumber++, StandInState.randomToken("qr_"))
                    .also { s.students[it.id] = it }
            }
            t.status = "redeemed"
            t.redeemedAt = System.currentTimeMillis()
            t.redeemedBySchool = s.schools[classroom.schoolId]?.name
            t.redeemedStudentId = enrolled.id
            val notice = if (here) "Código validado: la ficha de esta constancia se vinculó al alumno."
                else "Alumno matriculado con la ficha mínima de la constancia."
            state.transferOut(t, call.publicBase(), notice).copy(studentCode = enrolled.codeNumber.toString())
        }
        call.respond(out)
    }

    get("/v1/transfers/{id}/csv") {
        val auth = call.requireAuth(state)
        val csv = state.tx {
            val t = d.transfers[call.parameters["id"]] ?: fail(HttpStatusCode.NotFound, "TRANSFER_NOT_FOUND", "No encontramos esa constancia.")
            state.ownedSchool(auth.user.id, t.schoolId)
            val o = state.transferOut(t, call.publicBase())
            val p = o.payload
            "codigo,nombres,apellidos,fecha_nacimiento,nivel,grado,seccion,anio,colegio,estado,vence\n" +
                listOf(o.code, p.firstNames, p.lastNames, p.birthDate, p.level, p.grade, p.section, p.year, p.schoolName, o.status,
                    o.expiresAt.take(10)).joinToString(",") { csvField(it) } + "\n"
        }
        call.respondText(csv, ContentType.Text.CSV)
    }

    get("/v1/assignments/{id}/submissions") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val (a, course, reviewer) = state.assignmentFor(auth.user.id, call.parameters["id"])
            val closed = a.closed()
            val mine = if (reviewer) null else s.studentsOf(course.classroomId)
                .filter { auth.user.id in it.guardianIds || it.userId == auth.user.id }
                .mapNotNull { state.latestSubmission(a.id, it.id) }.lastOrNull()
            val all = if (!reviewer) emptyList() else s.studentsOf(course.classroomId).mapNotNull { state.latestSubmission(a.id, it.id) }
            SubmissionsOut(a.id, a.title, a.dueAt, closed, reviewer, mine?.let { state.submissionOut(it, false, closed) },
                all.map { state.submissionOut(it, true, closed) }, "Entrega y revisión: aquí no hay notas; la calificación vive en el colegio")
        }
        call.respond(out)
    }

    // Body: { student_id, content_type, size_bytes, file_name? } — a slot for the file.
    post("/v1/assignments/{id}/submissions/upload-url") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            val (a, course) = state.assignmentFor(auth.user.id, call.parameters["id"])
            state.submitterStudent(auth.user.id, course, b.str("student_id"))
            if (a.closed()) fail(HttpStatusCode.Conflict, "ASSIGNMENT_CLOSED", "La tarea está cerrada: ya no recibe entregas.")
            val slot = state.newUpload(auth.user.id, "submission", b.str("content_type"), b.long("size_bytes"), call.publicBase())
            SlotOut(slot.key, slot.uploadUrl, slot.expiresIn, slot.contentType)
        }
        call.respond(out)
    }

    // Body: { student_id, media_key, file_name?, note? } — a new submission replaces a returned or unreviewed one.
    post("/v1/assignments/{id}/submissions/confirm") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            val (a, course) = state.assignmentFor(auth.user.id, call.parameters["id"])
            val student = state.submitterStudent(auth.user.id, course, b.str("student_id"))
            if (a.closed()) fail(HttpStatusCode.Conflict, "ASSIGNMENT_CLOSED", "La tarea está cerrada: ya no recibe entregas.")
            if (state.latestSubmission(a.id, student.id)?.status == "revisado")
                fail(HttpStatusCode.Conflict, "ALREADY_REVIEWED", "Esa entrega ya está revisada.")
            val media = state.ownedUpload(b.str("media_key")?.trim().orEmpty(), auth.user.id).also { it.confirmed = true }
            val sub = Submission(state.newId(), a.id, student.id, media.key, b.str("file_name")?.trim()?.ifEmpty { null },
                b.str("note")?.trim()?.ifEmpty { null }, auth.user.id)
            d.submissions[sub.id] = sub
            state.submissionOut(sub, false, false)
        }
        call.respond(HttpStatusCode.Created, out)
    }

    // Body: { comment? }.
    post("/v1/submissions/{id}/review") {
        val auth = call.requireAuth(state)
        val comment = call.jsonBody().str("comment")?.trim()?.ifEmpty { null }
        val out = state.tx {
            val sub = state.reviewedSubmission(auth.user.id, call.parameters["id"])
            sub.status = "revisado"
            sub.reviewComment = comment
            sub.reviewedBy = auth.user.id
            state.submissionOut(sub, true, false)
        }
        call.respond(out)
    }

    // Body: { reason } — the family sees it and can send another.
    post("/v1/submissions/{id}/return") {
        val auth = call.requireAuth(state)
        val reason = call.jsonBody().str("reason")?.trim()?.takeIf { it.length >= 3 } ?: badRequest("REASON_REQUIRED", "Escribe el motivo (3 letras o más).")
        val out = state.tx {
            val sub = state.reviewedSubmission(auth.user.id, call.parameters["id"])
            sub.status = "devuelto"
            sub.returnedReason = reason
            sub.reviewedBy = auth.user.id
            state.submissionOut(sub, true, false)
        }
        call.respond(out)
    }

    get("/v1/class-sessions/{id}/waiting") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val session = state.liveSessionFor(auth.user.id, call.parameters["id"])
            val now = System.currentTimeMillis()
            val rows = session.participants.values.filter { it.state == "waiting" }.map {
                WaitingRowOut(it.userId, state.userName(it.userId) ?: "", isoAt(it.joinedAt), ((now - it.joinedAt) / 60_000).toInt())
            }
            WaitingOut(session.id, session.courseId, session.status, rows.size, rows, session.hostUserId == auth.user.id)
        }
        call.respond(out)
    }

    post("/v1/class-sessions/{id}/participants/{userId}/{action}") {
        val auth = call.requireAuth(state)
        val admit = when (call.parameters["action"]) {
            "admit" -> true
            "reject" -> false
            else -> fail(HttpStatusCode.NotFound, "NOT_FOUND", "Recurso no encontrado.")
        }
        state.tx {
            val session = state.liveSessionFor(auth.user.id, call.parameters["id"])
            if (session.hostUserId != auth.user.id) forbidden("Solo el profesor que abrió la clase puede admitir.")
            if (session.status != "live") fail(HttpStatusCode.Conflict, "SESSION_ENDED", "La clase ya terminó.")
            val p = session.participants[call.parameters["userId"]]?.takeIf { it.state == "waiting" }
                ?: fail(HttpStatusCode.NotFound, "NOT_WAITING", "Esa persona ya no está esperando.")
            p.state = if (admit) "admitted" else "rejected"
            if (admit) p.admittedAt = System.currentTimeMillis()
        }
        call.respond(HttpStatusCode.NoContent)
    }
}
