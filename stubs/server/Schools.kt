// Stand-in for the app's backend API (the real server is not available here): schools.
// Schools (register, detail, submit for review), classrooms (bulk add, remove or archive, reactivate),
// enrolled students and their guardians, invitation codes, school group chats, courses, materials,
// assignments, live class sessions, and fees as a guardian sees and pays them.
//
// Rules kept here:
//   - Registering a school needs a verified phone (403 PHONE_NOT_VERIFIED) and an 11-digit RUC (400 INVALID_RUC);
//     a RUC belongs to one school (409 RUC_TAKEN). A new school is a "draft"; POST .../submit makes it "pending";
//     a review makes it "active" or "rejected" (with its reason); a rejected school can be submitted again.
//   - Roles in a school: "owner" (who registered it), "teacher" and "committee" (staff, by invitation code; a
//     committee member belongs to one classroom), "guardian" (of an enrolled student) and "student" (the
//     student's own account). GET /v1/schools/mine lists the schools where the user has a role; a guardian or a
//     student sees in a school only the classrooms where they take part (their children's, or their own).
//   - A classroom with enrolled students can't be deleted (409 CLASSROOM_NOT_EMPTY): it is archived instead.
//   - Invitation codes: 8 characters, valid 30 days, used once.
//
// Back office (the web where the school enrolls students and Maki reviews schools; no app screen reaches it,
// tests and runs call it to set the stage). No token:
//   POST /backoffice/schools/{id}/review        { approve: true } or { approve: false, reason }
//   POST /backoffice/classrooms/{id}/students   { name } -> { student_id, name, code_number, qr_code,
//                                                            guardian_code, student_code }
//   POST /backoffice/schools/{id}/invitations   { role: "teacher"|"committee", classroom_id? } -> { code }
//
// Other areas build on this model (SchoolsState in StandInState.schools, the role helpers below) from their
// own files. School group and course conversations are chat-model groups (schoolConversation()).
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.OffsetDateTime

private const val CODE_TTL_MS = 30L * 24 * 60 * 60 * 1000
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private val levels = setOf("inicial", "primaria", "secundaria")
private val staffRoles = setOf("owner", "teacher", "committee")

// ---- model ----------------------------------------------------------------------------------------

class School(
    val id: String,
    var name: String,
    val ruc: String,
    var address: String?,
    var department: String?,
    var province: String?,
    var district: String?,
    var status: String = "draft",
    var rejectReason: String? = null,
    val createdAt: String = isoNow(),
    val members: MutableList<SchoolMember> = mutableListOf(),
)

/** A staff member: "owner", "teacher", or "committee" of [classroomId]. */
class SchoolMember(val userId: String, val role: String, val classroomId: String? = null)

class Classroom(
    val id: String,
    val schoolId: String,
    val level: String,
    val grade: Int,
    val section: String,
    var status: String = "active",
) {
    val name: String get() = "$grade.º $section"
}

class Student(
    val id: String,
    val schoolId: String,
    var classroomId: String,
    val name: String,
    val codeNumber: Int,
    val qrCode: String,
    val guardianIds: MutableSet<String> = linkedSetOf(),
    var userId: String? = null,
    var status: String = "active",
)

/** role: "guardian" or "student" (of [studentId]), "teacher" or "committee" (of the school, [classroomId]). */
class InvitationCode(
    val code: String,
    val schoolId: String,
    val role: String,
    val classroomId: String?,
    val studentId: String?,
    val expiresAt: Long = System.currentTimeMillis() + CODE_TTL_MS,
    var redeemedBy: String? = null,
)

/** A school group chat: kind "classroom" (one per classroom) or "apafa" (the whole school). */
class SchoolGroup(
    val conversationId: String,
    val schoolId: String,
    val kind: String,
    var title: String,
    val classroomId: String?,
    var memberIds: List<String>,
    var adminIds: List<String>,
    val whoCanPost: String,
)

class Course(
    val id: String,
    val classroomId: String,
    val name: String,
    val teacherUserId: String?,
    var conversationId: String? = null,
    var status: String = "active",
)

class Material(
    val id: String,
    val courseId: String,
    val kind: String,
    val title: String,
    val url: String?,
    val mediaKey: String?,
    val createdAt: String = isoNow(),
)

class Assignment(
    val id: String,
    val courseId: String,
    val title: String,
    val instructions: String?,
    val dueAt: String?,
    val createdBy: String,
    val createdAt: String = isoNow(),
)

/** state: "waiting", "admitted" or "rejected"; the host is admitted from the start. */
class ClassParticipant(
    val userId: String,
    val role: String,
    var state: String,
    val joinedAt: Long = System.currentTimeMillis(),
    var admittedAt: Long? = null,
    var leftAt: Long? = null,
)

class ClassSession(
    val id: String,
    val courseId: String,
    val hostUserId: String,
    val maxParticipants: Int,
    val callId: String,
    val roomName: String,
    var status: String = "live",
    val startsAt: Long = System.currentTimeMillis(),
    var endedAt: Long? = null,
    val participants: LinkedHashMap<String, ClassParticipant> = LinkedHashMap(),
)

/** A fee of a classroom; a selective fee applies only to [participantIds]. origin: "school" or "committee". */
class Fee(
    val id: String,
    val schoolId: String,
    val classroomId: String,
    val concept: String,
    val kind: String,
    val amountMinor: Int,
    val dueDate: String?,
    val origin: String,
    val createdBy: String,
    var status: String = "active",
    var selective: Boolean = false,
    val participantIds: MutableSet<String> = linkedSetOf(),
    val createdAt: String = isoNow(),
)

/** status: "in_review" (declared with a voucher, waits for the school), "paid" or "rejected". */
class FeePayment(
    val id: String,
    val feeId: String,
    val studentId: String,
    val amountMinor: Int,
    val method: String,
    var status: String,
    val voucherKey: String?,
    val declaredBy: String,
    val declaredAt: String = isoNow(),
    var rejectReason: String? = null,
    var decidedBy: String? = null,
)

class SchoolsState {
    val schools = LinkedHashMap<String, School>()
    val classrooms = LinkedHashMap<String, Classroom>()
    val students = LinkedHashMap<String, Student>()
    val codes = LinkedHashMap<String, InvitationCode>()
    val groups = LinkedHashMap<String, SchoolGroup>() // by conversation id
    val courses = LinkedHashMap<String, Course>()
    val materials = LinkedHashMap<String, Material>()
    val assignments = LinkedHashMap<String, Assignment>()
    val classSessions = LinkedHashMap<String, ClassSession>()
    val fees = LinkedHashMap<String, Fee>()
    val payments = LinkedHashMap<String, FeePayment>()
    var nextCodeNumber = 1001

    fun classroomsOf(schoolId: String) = classrooms.values.filter { it.schoolId == schoolId }
    fun studentsOf(classroomId: String) = students.values.filter { it.classroomId == classroomId && it.status == "active" }
    fun coursesOf(classroomId: String) = courses.values.filter { it.classroomId == classroomId }
    fun liveSession(courseId: String) = classSessions.values.firstOrNull { it.courseId == courseId && it.status == "live" }
    fun paymentsOf(feeId: String, studentId: String) = payments.values.filter { it.feeId == feeId && it.studentId == studentId }
    fun feeApplies(fee: Fee, student: Student) =
        fee.classroomId == student.classroomId && (!fee.selective || student.id in fee.participantIds)
}

// ---- roles and lookups (call inside state.tx) -------------------------------------------------------

fun StandInState.userName(userId: String?): String? = userId?.let { users[it] }?.let { displayNameOf(it) ?: it.email }

/** The user's role in the school: staff role first ("owner" wins), then "guardian", then "student", else null. */
fun StandInState.schoolRole(userId: String, school: School): String? {
    val staff = school.members.filter { it.userId == userId }.map { it.role }
    staffRoles.firstOrNull { it in staff }?.let { return it }
    val enrolled = schools.students.values.filter { it.schoolId == school.id && it.status == "active" }
    if (enrolled.any { userId in it.guardianIds }) return "guardian"
    if (enrolled.any { it.userId == userId }) return "student"
    return null
}

/** The user's role in a classroom: owner or teacher of its school, its committee, guardian or student in it. */
fun StandInState.classroomRole(userId: String, classroom: Classroom): String? {
    val school = schools.schools.getValue(classroom.schoolId)
    val staff = school.members.filter { it.userId == userId }
    if (staff.any { it.role == "owner" }) return "owner"
    if (staff.any { it.role == "teacher" }) return "teacher"
    if (staff.any { it.role == "committee" && it.classroomId == classroom.id }) return "committee"
    val enrolled = schools.studentsOf(classroom.id)
    if (enrolled.any { userId in it.guardianIds }) return "guardian"
    if (enrolled.any { it.userId == userId }) return "student"
    return null
}

fun StandInState.findSchool(id: String?): School =
    schools.schools[id] ?: fail(HttpStatusCode.NotFound, "SCHOOL_NOT_FOUND", "No encontramos ese colegio.")

fun StandInState.findClassroom(id: String?): Classroom =
    schools.classrooms[id] ?: fail(HttpStatusCode.NotFound, "CLASSROOM_NOT_FOUND", "No encontramos esa aula.")

fun StandInState.findCourse(id: String?): Course =
    schools.courses[id] ?: fail(HttpStatusCode.NotFound, "COURSE_NOT_FOUND", "No encontramos ese curso.")

fun forbidden(message: String): Nothing = fail(HttpStatusCode.Forbidden, "FORBIDDEN", message)

/** The school when [userId] has any role in it; 404 otherwise, as if it didn't exist. */
fun StandInState.schoolFor(userId: String, id: String?): Pair<School, String> {
    val school = findSchool(id)
    val role = schoolRole(userId, school) ?: fail(HttpStatusCode.NotFound, "SCHOOL_NOT_FOUND", "No encontramos ese colegio.")
    return school to role
}

fun StandInState.ownedSchool(userId: String, id: String?): School {
    val (school, role) = schoolFor(userId, id)
    if (role != "owner") forbidden("Solo la dirección del colegio puede hacer esto.")
    return school
}

/** The classroom when [userId] has a role in it (returned beside it); 404 otherwise. */
fun StandInState.classroomFor(userId: String, id: String?): Pair<Classroom, String> {
    val classroom = findClassroom(id)
    val role = classroomRole(userId, classroom) ?: fail(HttpStatusCode.NotFound, "CLASSROOM_NOT_FOUND", "No encontramos esa aula.")
    return classroom to role
}

/** The course when [userId] has a role in its classroom; [teach] also asks to be its teacher or an owner. */
fun StandInState.courseFor(userId: String, id: String?, teach: Boolean = false): Pair<Course, String> {
    val course = findCourse(id)
    val role = classroomFor(userId, course.classroomId).second
    if (teach && role != "owner" && course.teacherUserId != userId && role != "teacher")
        forbidden("Solo el profesor del curso puede hacer esto.")
    return course to role
}

/** Ids of everyone a classroom's chats hold: owners, its committee, the course teachers, guardians, students. */
fun StandInState.classroomPeople(classroom: Classroom): List<String> {
    val school = schools.schools.getValue(classroom.schoolId)
    val staff = school.members.filter { it.role == "owner" || it.classroomId == classroom.id }.map { it.userId }
    val teachers = schools.coursesOf(classroom.id).mapNotNull { it.teacherUserId }
    val families = schools.studentsOf(classroom.id).flatMap { it.guardianIds + listOfNotNull(it.userId) }
    return (staff + teachers + families).distinct()
}

/**
 * The chat-model group of a school group or course (a new one when [existingId] names none), its members set to
 * [memberIds] and [adminIds] (the first admin owns a new group); returns its conversation id.
 */
fun StandInState.schoolConversation(existingId: String?, title: String, memberIds: List<String>, adminIds: List<String>): String {
    val everyone = (adminIds + memberIds).distinct()
    val conv = existingId?.let { chat.conversations[it] } ?: chat.createGroup(adminIds.first(), title, everyone, null)
    conv.members.keys.filter { it !in everyone }.forEach { chat.removeMember(conv, it) }
    everyone.forEach { id -> chat.addMember(conv, id).takeIf { it.role == "member" && id in adminIds }?.role = "admin" }
    return conv.id
}

fun StandInState.newInvitationCode(schoolId: String, role: String, classroomId: String?, studentId: String?): InvitationCode {
    var code: String
    do {
        code = (1..8).map { CODE_CHARS.random() }.joinToString("")
    } while (code in schools.codes)
    return InvitationCode(code, schoolId, role, classroomId, studentId).also { schools.codes[code] = it }
}

// ---- response shapes --------------------------------------------------------------------------------

@Serializable
data class SchoolOwnerOut(@SerialName("user_id") val userId: String, val name: String, val role: String)

@Serializable
data class SchoolClassroomOut(
    val id: String,
    val level: String,
    val grade: Int,
    val section: String,
    val name: String,
    @SerialName("tutor_name") val tutorName: String?,
    val status: String,
    @SerialName("school_id") val schoolId: String,
    @SerialName("student_count") val studentCount: Int,
)

@Serializable
data class SchoolOut(
    val id: String,
    val name: String,
    val ruc: String,
    val status: String,
    @SerialName("logo_url") val logoUrl: String?,
    val address: String?,
    val department: String?,
    val province: String?,
    val district: String?,
    @SerialName("classroom_count") val classroomCount: Int,
    @SerialName("owner_count") val ownerCount: Int,
    @SerialName("my_role") val myRole: String?,
    @SerialName("reject_reason") val rejectReason: String?,
    val owners: List<SchoolOwnerOut>,
    val documents: List<JsonObject>,
    val classrooms: List<SchoolClassroomOut>,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class ClassroomBulkOut(
    val created: List<SchoolClassroomOut>,
    val skipped: List<String>,
    val classrooms: List<SchoolClassroomOut>,
)

@Serializable
data class SchoolChildOut(
    @SerialName("student_id") val studentId: String,
    val name: String,
    @SerialName("code_number") val codeNumber: Int,
    @SerialName("school_id") val schoolId: String,
    @SerialName("school_name") val schoolName: String,
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    val relation: String,
)

@Serializable
data class SchoolGroupOut(
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("school_kind") val schoolKind: String,
    val title: String,
    @SerialName("school_id") val schoolId: String,
    @SerialName("classroom_name") val classroomName: String?,
    val members: Int,
    @SerialName("who_can_post") val whoCanPost: String,
    @SerialName("my_role") val myRole: String?,
)

@Serializable
data class GroupsSyncOut(val created: Int, val groups: List<SchoolGroupOut>)

@Serializable
data class RedeemOut(
    val role: String,
    @SerialName("student_name") val studentName: String?,
    @SerialName("classroom_name") val classroomName: String?,
    @SerialName("school_name") val schoolName: String,
)

@Serializable
data class EnrolledOut(
    @SerialName("student_id") val studentId: String,
    val name: String,
    @SerialName("code_number") val codeNumber: Int,
    @SerialName("qr_code") val qrCode: String,
    @SerialName("guardian_code") val guardianCode: String,
    @SerialName("student_code") val studentCode: String,
)

@Serializable
data class CodeOut(val code: String, val role: String, @SerialName("expires_at") val expiresAt: String)

@Serializable
data class CourseOut(
    val id: String,
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    val name: String,
    @SerialName("teacher_name") val teacherName: String?,
    val status: String,
    @SerialName("materials_count") val materialsCount: Int,
    @SerialName("assignments_count") val assignmentsCount: Int,
    @SerialName("conversation_id") val conversationId: String?,
)

@Serializable
data class CourseBulkOut(val created: List<CourseOut>, val skipped: List<String>, val failed: List<String>)

@Serializable
data class MaterialOut(val id: String, val kind: String, val title: String, val url: String?, @SerialName("created_at") val createdAt: String)

@Serializable
data class SlotOut(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("content_type") val contentType: String,
)

@Serializable
data class AssignmentOut(
    val id: String,
    val title: String,
    val instructions: String?,
    @SerialName("due_at") val dueAt: String?,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class ClassSessionOut(
    val id: String,
    @SerialName("course_id") val courseId: String,
    @SerialName("course_name") val courseName: String,
    @SerialName("classroom_name") val classroomName: String,
    @SerialName("host_user_id") val hostUserId: String,
    @SerialName("host_name") val hostName: String?,
    @SerialName("call_id") val callId: String,
    @SerialName("room_name") val roomName: String,
    val status: String,
    @SerialName("max_participants") val maxParticipants: Int,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ended_at") val endedAt: String?,
    @SerialName("attendance_count") val attendanceCount: Int,
)

@Serializable
data class ClassSessionJoinOut(
    val session: ClassSessionOut,
    val status: String,
    val url: String?,
    val token: String?,
    @SerialName("my_role") val myRole: String,
    @SerialName("requires_approval") val requiresApproval: Boolean,
)

@Serializable
data class ClassAttendanceRowOut(@SerialName("user_id") val userId: String, val name: String, val role: String, val minutes: Int)

@Serializable
data class ClassAttendanceOut(
    @SerialName("session_id") val sessionId: String,
    @SerialName("course_id") val courseId: String,
    val status: String,
    val present: Int,
    val rows: List<ClassAttendanceRowOut>,
)

@Serializable
data class StudentFeeOut(
    @SerialName("student_id") val studentId: String,
    @SerialName("student_name") val studentName: String,
    @SerialName("classroom_name") val classroomName: String,
    @SerialName("fee_id") val feeId: String,
    val concept: String,
    val kind: String,
    @SerialName("amount_minor") val amountMinor: Int,
    @SerialName("due_date") val dueDate: String?,
    val status: String,
    @SerialName("payment_id") val paymentId: String?,
    @SerialName("payment_method") val paymentMethod: String?,
    val origin: String,
    @SerialName("paid_minor") val paidMinor: Long,
    @SerialName("pending_minor") val pendingMinor: Long,
)

@Serializable
data class FeePaymentOut(
    val id: String,
    @SerialName("fee_id") val feeId: String,
    @SerialName("fee_concept") val feeConcept: String,
    @SerialName("student_id") val studentId: String,
    @SerialName("student_name") val studentName: String,
    @SerialName("amount_minor") val amountMinor: Int,
    val method: String,
    val status: String,
    @SerialName("voucher_url") val voucherUrl: String?,
    @SerialName("declared_at") val declaredAt: String,
    @SerialName("needs_confirmation") val needsConfirmation: Boolean,
    @SerialName("reject_reason") val rejectReason: String?,
)

// ---- conversions (inside state.tx) ----------------------------------------------------------------

private val levelOrder = listOf("inicial", "primaria", "secundaria")

fun StandInState.classroomOut(c: Classroom) = SchoolClassroomOut(
    c.id, c.level, c.grade, c.section, c.name, null, c.status, c.schoolId, schools.studentsOf(c.id).size,
)

fun StandInState.schoolOut(school: School, userId: String) = SchoolOut(
    id = school.id, name = school.name, ruc = school.ruc, status = school.status, logoUrl = null,
    address = school.address, department = school.department, province = school.province, district = school.district,
    classroomCount = schools.classroomsOf(school.id).count { it.status == "active" },
    ownerCount = school.members.count { it.role == "owner" },
    myRole = schoolRole(userId, school),
    rejectReason = school.rejectReason,
    owners = school.members.map { SchoolOwnerOut(it.userId, userName(it.userId) ?: "", it.role) },
    documents = emptyList(),
    classrooms = schools.classroomsOf(school.id).filter { c -> school.members.any { it.userId == userId } || classroomRole(userId, c) != null }
        .sortedWith(compareBy({ levelOrder.indexOf(it.level) }, { it.grade }, { it.section }))
        .map { classroomOut(it) },
    createdAt = school.createdAt,
)

fun StandInState.groupOut(g: SchoolGroup, userId: String) = SchoolGroupOut(
    g.conversationId, g.kind, g.title, g.schoolId, g.classroomId?.let { schools.classrooms[it]?.name },
    g.memberIds.size, g.whoCanPost,
    when (userId) { in g.adminIds -> "admin"; in g.memberIds -> "member"; else -> null },
)

fun StandInState.courseOut(c: Course) = CourseOut(
    c.id, c.classroomId, schools.classrooms[c.classroomId]?.name ?: "", c.name, userName(c.teacherUserId), c.status,
    schools.materials.values.count { it.courseId == c.id }, schools.assignments.values.count { it.courseId == c.id },
    c.conversationId,
)

fun StandInState.classSessionOut(s: ClassSession): ClassSessionOut {
    val course = schools.courses.getValue(s.courseId)
    return ClassSessionOut(
        s.id, s.courseId, course.name, schools.classrooms[course.classroomId]?.name ?: "", s.hostUserId,
        userName(s.hostUserId), s.callId, s.roomName, s.status, s.maxParticipants, isoAt(s.startsAt),
        s.endedAt?.let { isoAt(it) }, s.participants.values.count { it.role != "host" && it.state == "admitted" },
    )
}

fun StandInState.paymentOut(p: FeePayment, base: String): FeePaymentOut {
    val fee = schools.fees.getValue(p.feeId)
    return FeePaymentOut(
        p.id, p.feeId, fee.concept, p.studentId, schools.students[p.studentId]?.name ?: "", p.amountMinor, p.method,
        p.status, p.voucherKey?.let { mediaUrl(base, it) }, p.declaredAt, p.status == "in_review", p.rejectReason,
    )
}

/** What the student has paid of the fee, and its status as the guardian sees it. */
fun StandInState.feeStanding(fee: Fee, student: Student): Triple<String, Long, FeePayment?> {
    val payments = schools.paymentsOf(fee.id, student.id)
    val paid = payments.filter { it.status == "paid" }.sumOf { it.amountMinor.toLong() }
    val last = payments.lastOrNull()
    val status = when {
        paid >= fee.amountMinor -> "paid"
        payments.any { it.status == "in_review" } -> "in_review"
        last?.status == "rejected" -> "rejected"
        else -> "pending"
    }
    return Triple(status, paid, last)
}

private fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.trim() }.orEmpty()

private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

private fun ApplicationCall.param(name: String): String? = parameters[name]

// ---- routes --------------------------------------------------------------------------------------

fun Route.schoolRoutes(state: StandInState) {
    val s = state.schools

    get("/v1/schools/mine") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            s.schools.values.filter { state.schoolRole(auth.user.id, it) != null }.map { state.schoolOut(it, auth.user.id) }
        }
        call.respond(out)
    }

    get("/v1/schools/mine/children") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            // A student's own record comes too (relation "alumno"): whom a student's homework is for.
            s.students.values.filter { (auth.user.id in it.guardianIds || it.userId == auth.user.id) && it.status == "active" }.map {
                SchoolChildOut(it.id, it.name, it.codeNumber, it.schoolId, s.schools.getValue(it.schoolId).name,
                    it.classroomId, s.classrooms[it.classroomId]?.name ?: "", if (it.userId == auth.user.id) "alumno" else "apoderado")
            }
        }
        call.respond(out)
    }

    get("/v1/schools/mine/groups") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            s.groups.values.filter { auth.user.id in it.memberIds }.map { state.groupOut(it, auth.user.id) }
        }
        call.respond(out)
    }

    // Body: name, ruc, address?, department?, province?, district?
    post("/v1/schools") {
        val auth = call.requireAuth(state)
        if (!state.tx { auth.user.phoneVerified })
            fail(HttpStatusCode.Forbidden, "PHONE_NOT_VERIFIED", "Para registrar un colegio primero verifica tu celular.")
        val b = call.jsonBody()
        val name = b.str("name").clean()
        if (name == null || name.length < 3) badRequest("INVALID_NAME", "Escribe el nombre del colegio.")
        val ruc = b.str("ruc")?.trim() ?: ""
        if (!ruc.matches(Regex("\\d{11}"))) badRequest("INVALID_RUC", "El RUC tiene 11 dígitos.")
        val out = state.tx {
            if (s.schools.values.any { it.ruc == ruc })
                fail(HttpStatusCode.Conflict, "RUC_TAKEN", "Ese RUC ya está registrado en otro colegio.")
            val school = School(state.newId(), name, ruc, b.str("address").clean(), b.str("department").clean(),
                b.str("province").clean(), b.str("district").clean())
            school.members += SchoolMember(auth.user.id, "owner")
            s.schools[school.id] = school
            state.schoolOut(school, auth.user.id)
        }
        call.respond(HttpStatusCode.Created, out)
    }

    get("/v1/schools/{id}") {
        val auth = call.requireAuth(state)
        val out = state.tx { state.schoolOut(state.schoolFor(auth.user.id, call.param("id")).first, auth.user.id) }
        call.respond(out)
    }

    // Body: { name }
    patch("/v1/schools/{id}") {
        val auth = call.requireAuth(state)
        val name = call.jsonBody().str("name").clean()
        if (name == null || name.length < 3) badRequest("INVALID_NAME", "Escribe el nombre del colegio.")
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.param("id"))
            school.name = name
            state.schoolOut(school, auth.user.id)
        }
        call.respond(out)
    }

    post("/v1/schools/{id}/submit") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.param("id"))
            if (school.status != "draft" && school.status != "rejected")
                fail(HttpStatusCode.Conflict, "INVALID_STATUS", "Este colegio ya fue enviado a revisión.")
            school.status = "pending"
            school.rejectReason = null
            state.schoolOut(school, auth.user.id)
        }
        call.respond(out)
    }

    // Body: { level, grade, section } (one) or { level, grades: [..], sections: [..] } (bulk).
    fun addClassrooms(school: School, level: String?, grades: List<Int>, sections: List<String>): Pair<List<Classroom>, List<String>> {
        val lvl = level?.trim()?.lowercase()
        if (lvl == null || lvl !in levels) badRequest("INVALID_LEVEL", "Elige el nivel: inicial, primaria o secundaria.")
        val maxGrade = if (lvl == "secundaria") 5 else 6
        if (grades.isEmpty() || grades.any { it !in 1..maxGrade }) badRequest("INVALID_GRADE", "Los grados de $lvl van del 1 al $maxGrade.")
        val secs = sections.map { it.trim().uppercase() }.distinct()
        if (secs.isEmpty() || secs.any { !it.matches(Regex("[A-Z]")) }) badRequest("INVALID_SECTION", "Cada sección es una letra (A, B, C...).")
        val created = mutableListOf<Classroom>()
        val skipped = mutableListOf<String>()
        for (grade in grades.distinct().sorted()) for (section in secs.sorted()) {
            val existing = s.classroomsOf(school.id).firstOrNull { it.level == lvl && it.grade == grade && it.section == section }
            if (existing != null) skipped += existing.name
            else created += Classroom(state.newId(), school.id, lvl, grade, section).also { s.classrooms[it.id] = it }
        }
        return created to skipped
    }

    post("/v1/schools/{id}/classrooms") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.param("id"))
            val grade = b.long("grade")?.toInt() ?: 0
            val (created, _) = addClassrooms(school, b.str("level"), listOf(grade), listOfNotNull(b.str("section")))
            if (created.isEmpty()) fail(HttpStatusCode.Conflict, "CLASSROOM_EXISTS", "Esa aula ya existe en el colegio.")
            state.classroomOut(created.single())
        }
        call.respond(HttpStatusCode.Created, out)
    }

    post("/v1/schools/{id}/classrooms/bulk") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.param("id"))
            val grades = b.strings("grades").map { it.toIntOrNull() ?: 0 }
            val (created, skipped) = addClassrooms(school, b.str("level"), grades, b.strings("sections"))
            ClassroomBulkOut(created.map { state.classroomOut(it) }, skipped,
                s.classroomsOf(school.id).map { state.classroomOut(it) })
        }
        call.respond(out)
    }

    delete("/v1/classrooms/{id}") {
        val auth = call.requireAuth(state)
        state.tx {
            val classroom = state.findClassroom(call.param("id"))
            state.ownedSchool(auth.user.id, classroom.schoolId)
            if (s.studentsOf(classroom.id).isNotEmpty())
                fail(HttpStatusCode.Conflict, "CLASSROOM_NOT_EMPTY", "El aula tiene alumnos: se archiva en lugar de borrarse.")
            val conversations = s.coursesOf(classroom.id).mapNotNull { it.conversationId } +
                s.groups.values.filter { it.classroomId == classroom.id }.map { it.conversationId }
            conversations.forEach { id -> state.chat.conversations[id]?.let { state.chat.deleteConversation(it) } }
            s.coursesOf(classroom.id).forEach { s.courses.remove(it.id) }
            s.groups.values.removeIf { it.classroomId == classroom.id }
            s.classrooms.remove(classroom.id)
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Body: { status: "archived" | "active" }
    patch("/v1/classrooms/{id}") {
        val auth = call.requireAuth(state)
        val status = call.jsonBody().str("status")?.trim()
        if (status != "archived" && status != "active") badRequest("INVALID_STATUS", "El estado del aula es archived o active.")
        val out = state.tx {
            val classroom = state.findClassroom(call.param("id"))
            state.ownedSchool(auth.user.id, classroom.schoolId)
            classroom.status = status
            state.classroomOut(classroom)
        }
        call.respond(out)
    }

    // Body: { code } — 8 characters.
    post("/v1/invitations/redeem") {
        val auth = call.requireAuth(state)
        val code = call.jsonBody().str("code")?.trim()?.uppercase() ?: ""
        val out = state.tx {
            val invitation = s.codes[code] ?: fail(HttpStatusCode.NotFound, "INVALID_CODE", "Ese código no existe. Revisa las 8 letras y números.")
            if (invitation.redeemedBy != null) fail(HttpStatusCode.Conflict, "CODE_USED", "Ese código ya se usó.")
            if (invitation.expiresAt <= System.currentTimeMillis()) fail(HttpStatusCode.Gone, "CODE_EXPIRED", "Ese código venció. Pide uno nuevo al colegio.")
            val school = s.schools.getValue(invitation.schoolId)
            val student = invitation.studentId?.let { s.students[it] }
            when (invitation.role) {
                "guardian" -> student!!.guardianIds += auth.user.id
                "student" -> {
                    if (student!!.userId != null) fail(HttpStatusCode.Conflict, "CODE_USED", "Ese alumno ya tiene su cuenta vinculada.")
                    student.userId = auth.user.id
                }
                else -> school.members += SchoolMember(auth.user.id, invitation.role, invitation.classroomId)
            }
            invitation.redeemedBy = auth.user.id
            val classroomId = student?.classroomId ?: invitation.classroomId
            RedeemOut(invitation.role, student?.name, classroomId?.let { s.classrooms[it]?.name }, school.name)
        }
        call.respond(out)
    }

    // Creates the school's groups that are missing (one per active classroom, and the APAFA one) and sets the
    // members of all of them, course chats included, from who is in the school now.
    post("/v1/schools/{id}/conversations/sync") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.param("id"))
            val owners = school.members.filter { it.role == "owner" }.map { it.userId }
            val active = s.classroomsOf(school.id).filter { it.status == "active" }
            var created = 0
            fun upsert(kind: String, title: String, classroomId: String?, members: List<String>, whoCanPost: String) {
                val existing = s.groups.values.firstOrNull { it.schoolId == school.id && it.kind == kind && it.classroomId == classroomId }
                val id = state.schoolConversation(existing?.conversationId, title, members, owners)
                if (existing == null) {
                    created++
                    s.groups[id] = SchoolGroup(id, school.id, kind, title, classroomId, members, owners, whoCanPost)
                } else {
                    existing.memberIds = members
                    existing.adminIds = owners
                }
            }
            active.forEach { c ->
                upsert("classroom", "Aula ${c.name} · ${c.level}", c.id, state.classroomPeople(c), "all")
                s.coursesOf(c.id).forEach { course ->
                    course.conversationId = state.schoolConversation(course.conversationId, "${course.name} · ${c.name}",
                        state.classroomPeople(c), listOfNotNull(course.teacherUserId) + owners)
                }
            }
            val families = active.flatMap { c -> s.studentsOf(c.id).flatMap { it.guardianIds } }
            upsert("apafa", "APAFA ${school.name}", null, (owners + families).distinct(), "admins")
            GroupsSyncOut(created, s.groups.values.filter { it.schoolId == school.id }.map { state.groupOut(it, auth.user.id) })
        }
        call.respond(out)
    }

    // ---- courses, materials, assignments ----

    get("/v1/classrooms/{id}/courses") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val classroom = state.classroomFor(auth.user.id, call.param("id")).first
            s.coursesOf(classroom.id).map { state.courseOut(it) }
        }
        call.respond(out)
    }

    fun newCourse(classroom: Classroom, name: String, teacherId: String?): Course {
        val course = Course(state.newId(), classroom.id, name, teacherId)
        s.courses[course.id] = course
        val owners = s.schools.getValue(classroom.schoolId).members.filter { it.role == "owner" }.map { it.userId }
        course.conversationId = state.schoolConversation(null, "$name · ${classroom.name}", state.classroomPeople(classroom),
            listOfNotNull(teacherId) + owners)
        return course
    }

    // Body: { name, teacher_user_id? } — by an owner or a teacher; the teacher is the caller unless named.
    post("/v1/classrooms/{id}/courses") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val name = b.str("name").clean()
        if (name == null || name.length < 3) badRequest("INVALID_NAME", "Escribe el nombre del curso (mínimo 3 letras).")
        val out = state.tx {
            val (classroom, role) = state.classroomFor(auth.user.id, call.param("id"))
            if (role != "owner" && role != "teacher") forbidden("Solo la dirección o un profesor crean cursos.")
            if (classroom.status != "active") fail(HttpStatusCode.Conflict, "CLASSROOM_ARCHIVED", "El aula está archivada.")
            if (s.coursesOf(classroom.id).any { it.name.equals(name, ignoreCase = true) })
                fail(HttpStatusCode.Conflict, "COURSE_EXISTS", "Esa aula ya tiene el curso $name.")
            state.courseOut(newCourse(classroom, name, b.str("teacher_user_id") ?: auth.user.id))
        }
        call.respond(HttpStatusCode.Created, out)
    }

    // Body: { name, classroom_ids } — the owner creates one course in each classroom of the school.
    post("/v1/schools/{id}/courses/bulk") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val name = b.str("name").clean()
        if (name == null || name.length < 3) badRequest("INVALID_NAME", "Escribe el nombre del curso (mínimo 3 letras).")
        val ids = b.strings("classroom_ids")
        if (ids.isEmpty()) badRequest("NO_CLASSROOMS", "Marca al menos un aula.")
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.param("id"))
            val created = mutableListOf<CourseOut>()
            val skipped = mutableListOf<String>()
            val failed = mutableListOf<String>()
            for (id in ids.distinct()) {
                val classroom = s.classrooms[id]?.takeIf { it.schoolId == school.id && it.status == "active" }
                when {
                    classroom == null -> failed += id
                    s.coursesOf(id).any { it.name.equals(name, ignoreCase = true) } -> skipped += classroom.name
                    else -> created += state.courseOut(newCourse(classroom, name, null))
                }
            }
            CourseBulkOut(created, skipped, failed)
        }
        call.respond(out)
    }

    get("/v1/courses/{id}/materials") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val course = state.courseFor(auth.user.id, call.param("id")).first
            s.materials.values.filter { it.courseId == course.id }.map {
                MaterialOut(it.id, it.kind, it.title, it.url ?: it.mediaKey?.let { key -> mediaUrl(call.publicBase(), key) }, it.createdAt)
            }
        }
        call.respond(out)
    }

    // Body: { title, url }
    post("/v1/courses/{id}/materials/link") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val title = b.str("title").clean() ?: badRequest("INVALID_TITLE", "Escribe un título para el material.")
        val url = b.str("url")?.trim() ?: ""
        if (!url.matches(Regex("https?://\\S+"))) badRequest("INVALID_URL", "El enlace debe empezar con http:// o https://")
        val out = state.tx {
            val course = state.courseFor(auth.user.id, call.param("id"), teach = true).first
            val m = Material(state.newId(), course.id, "link", title, url, null)
            s.materials[m.id] = m
            state.courseOut(course)
        }
        call.respond(out)
    }

    // Body: { content_type, size_bytes, title, kind }
    post("/v1/courses/{id}/materials/upload-url") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            state.courseFor(auth.user.id, call.param("id"), teach = true)
            val slot = state.newUpload(auth.user.id, "material", b.str("content_type"), b.long("size_bytes"), call.publicBase())
            SlotOut(slot.key, slot.uploadUrl, slot.expiresIn, slot.contentType)
        }
        call.respond(out)
    }

    // Body: { key, title, kind }
    post("/v1/courses/{id}/materials/confirm") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val key = b.str("key")?.trim() ?: badRequest("MISSING_KEY", "Falta la clave del archivo (key).")
        val out = state.tx {
            val course = state.courseFor(auth.user.id, call.param("id"), teach = true).first
            val media = state.ownedUpload(key, auth.user.id)
            media.confirmed = true
            val m = Material(state.newId(), course.id, b.str("kind").clean() ?: "file", b.str("title").clean() ?: "Archivo", null, key)
            s.materials[m.id] = m
            state.courseOut(course)
        }
        call.respond(out)
    }

    get("/v1/courses/{id}/assignments") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val course = state.courseFor(auth.user.id, call.param("id")).first
            s.assignments.values.filter { it.courseId == course.id }
                .map { AssignmentOut(it.id, it.title, it.instructions, it.dueAt, it.createdAt) }
        }
        call.respond(out)
    }

    // Body: { title, instructions?, due_at? } — due_at an ISO date-time with offset, kept as UTC.
    post("/v1/courses/{id}/assignments") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val title = b.str("title").clean()
        if (title == null || title.length < 3) badRequest("INVALID_TITLE", "Escribe el título de la tarea.")
        val due = b.str("due_at").clean()?.let { raw ->
            runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrElse { runCatching { Instant.parse(raw) }.getOrNull() }
                ?: badRequest("INVALID_DUE_DATE", "La fecha de entrega no es válida.")
        }
        val out = state.tx {
            val course = state.courseFor(auth.user.id, call.param("id"), teach = true).first
            val a = Assignment(state.newId(), course.id, title, b.str("instructions").clean(), due?.toString(), auth.user.id)
            s.assignments[a.id] = a
            state.courseOut(course)
        }
        call.respond(out)
    }

    // ---- live class sessions ----

    // Body: { course_id, max_participants? } — the course's teacher or an owner opens it; a second call while it
    // is live enters the open one.
    post("/v1/class-sessions") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            val course = state.courseFor(auth.user.id, b.str("course_id"), teach = true).first
            val open = s.liveSession(course.id)
            val session = open ?: ClassSession(state.newId(), course.id, auth.user.id,
                b.long("max_participants")?.toInt() ?: 30, state.newId(), "class-${course.id}").also { s.classSessions[it.id] = it }
            val now = System.currentTimeMillis()
            val me = session.participants.getOrPut(auth.user.id) {
                ClassParticipant(auth.user.id, if (open == null) "host" else "teacher", "admitted", now, now)
            }
            val status = if (me.role == "host") "host" else me.state
            ClassSessionJoinOut(state.classSessionOut(session), status, null, null, me.role, false)
        }
        call.respond(out)
    }

    get("/v1/courses/{id}/class-session") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val course = state.courseFor(auth.user.id, call.param("id")).first
            s.liveSession(course.id)?.let { state.classSessionOut(it) }
        }
        if (out == null) call.respond(HttpStatusCode.NoContent) else call.respond(out)
    }

    post("/v1/class-sessions/{id}/end") {
        val auth = call.requireAuth(state)
        state.tx {
            val session = s.classSessions[call.param("id")] ?: fail(HttpStatusCode.NotFound, "SESSION_NOT_FOUND", "Esa clase no existe.")
            state.courseFor(auth.user.id, session.courseId, teach = true)
            if (session.status == "live") {
                val now = System.currentTimeMillis()
                session.status = "ended"
                session.endedAt = now
                session.participants.values.filter { it.leftAt == null }.forEach { it.leftAt = now }
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Who was admitted to the class and for how many minutes (until they left, the class ended, or now).
    get("/v1/class-sessions/{id}/attendance") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val session = s.classSessions[call.param("id")] ?: fail(HttpStatusCode.NotFound, "SESSION_NOT_FOUND", "Esa clase no existe.")
            state.courseFor(auth.user.id, session.courseId, teach = true)
            val now = System.currentTimeMillis()
            val rows = session.participants.values.filter { it.admittedAt != null }.map {
                val minutes = (((it.leftAt ?: session.endedAt ?: now) - it.admittedAt!!) / 60_000).toInt()
                ClassAttendanceRowOut(it.userId, state.userName(it.userId) ?: "", it.role, minutes)
            }
            ClassAttendanceOut(session.id, session.courseId, session.status, rows.count { it.role != "host" }, rows)
        }
        call.respond(out)
    }

    // ---- fees, as a guardian sees and pays them ----

    get("/v1/fees/mine") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            s.students.values.filter { auth.user.id in it.guardianIds && it.status == "active" }.flatMap { student ->
                s.fees.values.filter { it.status == "active" && s.feeApplies(it, student) }.map { fee ->
                    val (status, paid, last) = state.feeStanding(fee, student)
                    StudentFeeOut(student.id, student.name, s.classrooms[student.classroomId]?.name ?: "", fee.id,
                        fee.concept, fee.kind, fee.amountMinor, fee.dueDate, status, last?.id, last?.method, fee.origin,
                        paid, (fee.amountMinor - paid).coerceAtLeast(0))
                }
            }
        }
        call.respond(out)
    }

    // Body: { content_type, size_bytes } — a slot for the voucher photo, for a guardian of someone who owes it.
    post("/v1/fees/{id}/voucher-url") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            val fee = s.fees[call.param("id")] ?: fail(HttpStatusCode.NotFound, "FEE_NOT_FOUND", "No encontramos esa cuota.")
            if (s.students.values.none { auth.user.id in it.guardianIds && s.feeApplies(fee, it) })
                fail(HttpStatusCode.NotFound, "FEE_NOT_FOUND", "No encontramos esa cuota.")
            val slot = state.newUpload(auth.user.id, "voucher", b.str("content_type"), b.long("size_bytes"), call.publicBase())
            SlotOut(slot.key, slot.uploadUrl, 600, slot.contentType)
        }
        call.respond(out)
    }

    // Body: { student_id, method, amount_minor?, voucher_key? }. A guardian declares a payment with the voucher
    // photo: it waits "in_review" until the classroom confirms it. The owner or the classroom's committee records
    // a cash payment: it waits "pending" until the committee reviews and confirms it (SchoolMoney.kt).
    post("/v1/fees/{id}/payments") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val method = b.str("method")?.trim()?.lowercase() ?: ""
        if (method !in setOf("yape", "plin", "bcp", "transfer", "cash")) badRequest("INVALID_METHOD", "Elige cómo pagaste.")
        val out = state.tx {
            val fee = s.fees[call.param("id")] ?: fail(HttpStatusCode.NotFound, "FEE_NOT_FOUND", "No encontramos esa cuota.")
            val student = s.students[b.str("student_id")]?.takeIf { s.feeApplies(fee, it) }
                ?: fail(HttpStatusCode.NotFound, "STUDENT_NOT_FOUND", "Ese alumno no tiene esta cuota.")
            val role = state.classroomRole(auth.user.id, s.classrooms.getValue(fee.classroomId))
            val recordsCash = method == "cash" && (role == "owner" || role == "committee")
            if (!recordsCash && auth.user.id !in student.guardianIds) forbidden("Solo el apoderado declara el pago de su hijo.")
            val (standing, paid, _) = state.feeStanding(fee, student)
            if (standing == "paid") fail(HttpStatusCode.Conflict, "FEE_ALREADY_PAID", "Esa cuota ya está pagada.")
            if (standing == "in_review") fail(HttpStatusCode.Conflict, "PAYMENT_IN_REVIEW", "Ya hay un pago de esta cuota en revisión.")
            val amount = b.long("amount_minor")?.toInt() ?: (fee.amountMinor - paid).toInt()
            if (amount <= 0 || amount > fee.amountMinor - paid) badRequest("INVALID_AMOUNT", "El monto no es válido.")
            val voucher = if (recordsCash) null else {
                val key = b.str("voucher_key")?.trim() ?: badRequest("VOUCHER_REQUIRED", "Sube la foto del voucher.")
                state.ownedUpload(key, auth.user.id).also { it.confirmed = true }.key
            }
            val p = FeePayment(state.newId(), fee.id, student.id, amount, method, if (recordsCash) "pending" else "in_review",
                voucher, auth.user.id)
            s.payments[p.id] = p
            state.paymentOut(p, call.publicBase())
        }
        call.respond(HttpStatusCode.Created, out)
    }

    // ---- back office (see the top of this file) ----

    post("/backoffice/schools/{id}/review") {
        val b = call.jsonBody()
        val approve = b.bool("approve") ?: badRequest("MISSING_DECISION", "Indica approve: true o false.")
        val reason = b.str("reason").clean()
        if (!approve && reason == null) badRequest("MISSING_REASON", "Indica el motivo del rechazo.")
        val out = state.tx {
            val school = state.findSchool(call.param("id"))
            if (school.status != "pending") fail(HttpStatusCode.Conflict, "INVALID_STATUS", "El colegio no está en revisión.")
            school.status = if (approve) "active" else "rejected"
            school.rejectReason = if (approve) null else reason
            state.schoolOut(school, "")
        }
        call.respond(out)
    }

    post("/backoffice/classrooms/{id}/students") {
        val name = call.jsonBody().str("name").clean() ?: badRequest("INVALID_NAME", "Escribe el nombre del alumno.")
        val out = state.tx {
            val classroom = state.findClassroom(call.param("id"))
            val student = Student(state.newId(), classroom.schoolId, classroom.id, name, s.nextCodeNumber++,
                "MK-" + (1..10).map { CODE_CHARS.random() }.joinToString(""))
            s.students[student.id] = student
            EnrolledOut(student.id, name, student.codeNumber, student.qrCode,
                state.newInvitationCode(classroom.schoolId, "guardian", classroom.id, student.id).code,
                state.newInvitationCode(classroom.schoolId, "student", classroom.id, student.id).code)
        }
        call.respond(HttpStatusCode.Created, out)
    }

    post("/backoffice/schools/{id}/invitations") {
        val b = call.jsonBody()
        val role = b.str("role")?.trim()
        if (role != "teacher" && role != "committee") badRequest("INVALID_ROLE", "El rol es teacher o committee.")
        val out = state.tx {
            val school = state.findSchool(call.param("id"))
            val classroomId = b.str("classroom_id")?.also { state.findClassroom(it) }
            if (role == "committee" && classroomId == null) badRequest("MISSING_CLASSROOM", "El comité es de un aula: indica classroom_id.")
            val code = state.newInvitationCode(school.id, role, classroomId, null)
            CodeOut(code.code, role, isoAt(code.expiresAt))
        }
        call.respond(HttpStatusCode.Created, out)
    }
}
