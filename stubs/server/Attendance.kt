// Stand-in for the app's backend API (the real server is not available here): school timetable, scanner phones
// and their invitations, QR attendance. Builds on the schools model (Schools.kt); its own state is
// SchoolDialogsState (StandInState.schoolDialogs), shared with SchoolMoney.kt and SchoolExtras.kt.
//
// Rules kept here:
//   - Times are the school's, in Lima. A classroom's timetable (PUT /v1/schools/{id}/schedule) gives its school days,
//     entry, exit and the time after which an entry is late. Without a timetable nothing is late; on a day that is not
//     a school day the classroom has no class, and nobody is absent.
//   - The owner invites a phone to scan for the school; the invitation waits (7 days unless told) for the user of that
//     verified phone, who accepts or declines it. Only an active scanner's own user can send its scans.
//   - A scan names a student by the QR code of the credential, compared in capitals, letters, digits and '-' only
//     (what the scanner's typed entry keeps). The first entry of the day counts; a later one is a duplicate. A scan
//     re-sent with the same client_id (an offline queue flushed again) gets the answer it got the first time.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

val LIMA: ZoneId = ZoneId.of("America/Lima")
private const val INVITE_MINUTES = 7 * 24 * 60

class Schedule(val weekdays: List<Int>, val entry: String, val exit: String, val lateAfter: String)

/** status: "pending" (invited), "active", "declined" or "revoked". */
class ScanDevice(
    val id: String,
    val schoolId: String,
    val phone: String,
    val label: String,
    val invitedAt: Long,
    val expiresAt: Long,
    var userId: String? = null,
    var status: String = "pending",
    var acceptedAt: Long? = null,
)

/** A student's entry on a day (Lima): status "present" or "late". */
class AttendanceMark(val id: String, val studentId: String, val date: LocalDate, val scannedAt: Instant, val status: String)

/** What this area keeps beside the schools model: attendance here, money and the rest in the other files. */
class SchoolDialogsState {
    val schedules = HashMap<String, Schedule>() // by classroom id
    val scanDevices = LinkedHashMap<String, ScanDevice>()
    val marks = ArrayList<AttendanceMark>()
    val scanResults = HashMap<String, ScanResultOut>() // by client id
    val cashEntries = LinkedHashMap<String, CashEntry>()
    val closes = LinkedHashMap<String, CashClose>()
    val reminders = ArrayList<Reminder>()
    val bapeSlots = LinkedHashMap<String, BapeSlot>()
    val transfers = LinkedHashMap<String, Transfer>()
    val submissions = LinkedHashMap<String, Submission>()
}

@Serializable
data class ScheduleOut(val classrooms: Int, val days: Int, @SerialName("entry_time") val entryTime: String, @SerialName("late_after") val lateAfter: String)

@Serializable
data class ScanDeviceOut(
    val id: String,
    @SerialName("user_id") val userId: String,
    val label: String,
    val scope: String,
    val status: String,
    val phone: String,
    @SerialName("invited_at") val invitedAt: String,
    @SerialName("accepted_at") val acceptedAt: String?,
    @SerialName("expires_at") val expiresAt: String?,
)

@Serializable
data class ScanInvitationOut(
    val id: String,
    @SerialName("school_id") val schoolId: String,
    @SerialName("school_name") val schoolName: String,
    val label: String,
    val status: String,
    @SerialName("invited_at") val invitedAt: String,
    @SerialName("expires_at") val expiresAt: String,
)

@Serializable
data class ScanResultOut(
    @SerialName("client_id") val clientId: String,
    val status: String,
    @SerialName("attendance_id") val attendanceId: String?,
    val label: String?,
    val duplicate: Boolean,
    @SerialName("clock_skew") val clockSkew: Boolean,
    @SerialName("day_status") val dayStatus: String?,
    val message: String?,
)

@Serializable
data class ScanResponseOut(val results: List<ScanResultOut>, val accepted: Int, val duplicates: Int)

@Serializable
data class ClassroomSummaryOut(
    @SerialName("classroom_id") val classroomId: String,
    val name: String,
    val level: String,
    val grade: Int,
    val section: String,
    val present: Int,
    val late: Int,
    val absent: Int,
    @SerialName("no_class") val noClass: Boolean,
    @SerialName("no_schedule") val noSchedule: Boolean,
)

@Serializable
data class SchoolSummaryOut(
    @SerialName("school_id") val schoolId: String,
    val date: String,
    val present: Int,
    val late: Int,
    val absent: Int,
    val classrooms: List<ClassroomSummaryOut>,
)

@Serializable
data class StudentDayOut(
    @SerialName("student_id") val studentId: String,
    val name: String,
    @SerialName("code_number") val codeNumber: Int,
    val status: String,
    @SerialName("scanned_at") val scannedAt: String?,
    @SerialName("attendance_id") val attendanceId: String?,
)

@Serializable
data class ClassroomDayOut(
    @SerialName("classroom_id") val classroomId: String,
    @SerialName("classroom_name") val classroomName: String,
    val date: String,
    @SerialName("entry_time") val entryTime: String?,
    @SerialName("late_after") val lateAfter: String?,
    @SerialName("no_class") val noClass: Boolean,
    val present: Int,
    val late: Int,
    val absent: Int,
    val students: List<StudentDayOut>,
)

fun limaToday(): LocalDate = LocalDate.now(LIMA)

/** Capitals, letters, digits and '-': how the scanner's typed entry keeps a credential code. */
fun credentialKey(code: String): String = code.uppercase().filter { it.isLetterOrDigit() || it == '-' }

/** +51 and 9 digits, from "987654321" or "+51 987 654 321"; null when it isn't a Peruvian mobile. */
fun peruPhone(raw: String?): String? {
    val digits = raw?.filter { it.isDigit() } ?: return null
    val local = if (digits.length == 11 && digits.startsWith("51")) digits.substring(2) else digits
    return if (local.length == 9 && local.startsWith("9")) "+51$local" else null
}

private fun hhmm(raw: String?): String? = raw?.trim()?.let { runCatching { LocalTime.parse(if (it.length == 4) "0$it" else it) }.getOrNull() }
    ?.toString()

fun StandInState.studentLabel(student: Student): String {
    val parts = student.name.trim().split(Regex("\\s+"))
    val short = parts.first() + (parts.getOrNull(1)?.let { " ${it.first()}." } ?: "")
    return "$short · ${schools.classrooms[student.classroomId]?.name ?: ""}"
}

/** The classroom's day: each student's status and the counts. */
fun StandInState.classroomDay(classroom: Classroom, date: LocalDate): ClassroomDayOut {
    val schedule = schoolDialogs.schedules[classroom.id]
    val noClass = schedule != null && date.dayOfWeek.value !in schedule.weekdays
    val rows = schools.studentsOf(classroom.id).sortedBy { it.name }.map { student ->
        val mark = schoolDialogs.marks.firstOrNull { it.studentId == student.id && it.date == date }
        StudentDayOut(student.id, student.name, student.codeNumber, mark?.status ?: if (noClass) "no_class" else "absent",
            mark?.scannedAt?.toString(), mark?.id)
    }
    return ClassroomDayOut(classroom.id, classroom.name, date.toString(), schedule?.entry, schedule?.lateAfter, noClass,
        rows.count { it.status == "present" }, rows.count { it.status == "late" }, rows.count { it.status == "absent" }, rows)
}

private fun StandInState.deviceOut(d: ScanDevice) = ScanDeviceOut(d.id, d.userId ?: "", d.label, "read_qr", d.status, d.phone,
    isoAt(d.invitedAt), d.acceptedAt?.let { isoAt(it) }, if (d.status == "pending") isoAt(d.expiresAt) else null)

private fun StandInState.invitationOut(d: ScanDevice) = ScanInvitationOut(d.id, d.schoolId,
    schools.schools[d.schoolId]?.name ?: "", d.label, d.status, isoAt(d.invitedAt), isoAt(d.expiresAt))

/** A pending invitation addressed to [user]'s verified phone. */
private fun StandInState.invitationFor(user: User, id: String?): ScanDevice {
    val d = schoolDialogs.scanDevices[id]
    if (d == null || d.status != "pending" || d.expiresAt <= System.currentTimeMillis() || !user.phoneVerified || d.phone != user.phoneE164)
        fail(HttpStatusCode.NotFound, "INVITATION_NOT_FOUND", "Esa invitación ya no está vigente.")
    return d
}

private fun StandInState.scanOne(device: ScanDevice, scan: JsonObject, now: Long): ScanResultOut {
    val clientId = scan.str("client_id")?.trim().orEmpty().ifEmpty { newId() }
    schoolDialogs.scanResults[clientId]?.let { return it }
    val at = scan.str("scanned_at")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.ofEpochMilli(now)
    val skew = at.toEpochMilli() > now + 5 * 60_000
    val key = credentialKey(scan.str("qr_code").orEmpty())
    val student = schools.students.values.firstOrNull {
        it.schoolId == device.schoolId && it.status == "active" && key.isNotEmpty() && credentialKey(it.qrCode) == key
    }
    val result = if (student == null) {
        ScanResultOut(clientId, "rejected", null, null, false, skew, null, "Credencial no reconocida en este colegio.")
    } else {
        val date = at.atZone(LIMA).toLocalDate()
        val earlier = schoolDialogs.marks.firstOrNull { it.studentId == student.id && it.date == date }
        if (earlier != null) {
            ScanResultOut(clientId, "duplicate", earlier.id, studentLabel(student), true, skew, earlier.status,
                "Ya pasó hoy a las ${earlier.scannedAt.atZone(LIMA).toLocalTime().withNano(0)}.")
        } else {
            val lateAfter = schoolDialogs.schedules[student.classroomId]?.lateAfter?.let { LocalTime.parse(it) }
            val status = if (lateAfter != null && at.atZone(LIMA).toLocalTime().isAfter(lateAfter)) "late" else "present"
            val mark = AttendanceMark(newId(), student.id, date, at, status).also { schoolDialogs.marks += it }
            ScanResultOut(clientId, "accepted", mark.id, studentLabel(student), false, skew, status, null)
        }
    }
    schoolDialogs.scanResults[clientId] = result
    return result
}

/** The routes of this area: attendance here, money (SchoolMoney.kt) and the rest (SchoolExtras.kt). */
fun Route.schoolDialogRoutes(state: StandInState) {
    attendanceRoutes(state)
    schoolMoneyRoutes(state)
    schoolExtrasRoutes(state)
}

private fun Route.attendanceRoutes(state: StandInState) {
    val d = state.schoolDialogs

    // Body: { classroom_ids, level?, weekdays, entry_time, exit_time, late_after }. No classroom ids: every active
    // classroom of the level, or of the school without a level.
    put("/v1/schools/{id}/schedule") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val entry = hhmm(b.str("entry_time")) ?: badRequest("INVALID_TIME", "La hora de entrada va como 07:30.")
        val late = hhmm(b.str("late_after")) ?: badRequest("INVALID_TIME", "La hora de tardanza va como 08:00.")
        val exit = hhmm(b.str("exit_time")) ?: badRequest("INVALID_TIME", "La hora de salida va como 13:00.")
        if (!(entry < late && late <= exit)) badRequest("INVALID_TIMES", "La tardanza va después de la entrada y antes de la salida.")
        val days = (b["weekdays"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.filter { it in 1..7 }?.distinct()?.sorted()
            ?: listOf(1, 2, 3, 4, 5)
        if (days.isEmpty()) badRequest("INVALID_DAYS", "Marca al menos un día.")
        val ids = (b["classroom_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val level = b.str("level")?.trim()?.ifEmpty { null }
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.parameters["id"])
            val targets = state.schools.classroomsOf(school.id).filter {
                it.status == "active" && if (ids.isNotEmpty()) it.id in ids else level == null || it.level == level
            }
            if (targets.isEmpty()) badRequest("NO_CLASSROOMS", "No hay aulas activas a las que aplicar el horario.")
            targets.forEach { d.schedules[it.id] = Schedule(days, entry, exit, late) }
            ScheduleOut(targets.size, days.size, entry, late)
        }
        call.respond(out)
    }

    get("/v1/schools/{id}/scan-devices") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.parameters["id"])
            val now = System.currentTimeMillis()
            d.scanDevices.values.filter {
                it.schoolId == school.id && (it.status == "active" || it.status == "pending" && it.expiresAt > now)
            }.map { state.deviceOut(it) }
        }
        call.respond(out)
    }

    // Body: { phone, label, expires_in_minutes? } — invites the phone to scan for the school.
    post("/v1/schools/{id}/scan-devices") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val phone = peruPhone(b.str("phone")) ?: badRequest("INVALID_PHONE", "El celular va con 9 dígitos, por ejemplo 987654321.")
        val label = b.str("label")?.trim()?.ifEmpty { null } ?: badRequest("INVALID_LABEL", "Ponle un nombre al escáner.")
        val minutes = b.long("expires_in_minutes")?.takeIf { it > 0 } ?: INVITE_MINUTES.toLong()
        val out = state.tx {
            val school = state.ownedSchool(auth.user.id, call.parameters["id"])
            if (school.status != "active") fail(HttpStatusCode.Conflict, "SCHOOL_NOT_ACTIVE", "La asistencia se abre cuando el colegio está activo.")
            val now = System.currentTimeMillis()
            if (d.scanDevices.values.any { it.schoolId == school.id && it.phone == phone && (it.status == "active" || it.status == "pending" && it.expiresAt > now) })
                fail(HttpStatusCode.Conflict, "DEVICE_EXISTS", "Ese celular ya está invitado o escanea para el colegio.")
            val device = ScanDevice(state.newId(), school.id, phone, label, now, now + minutes * 60_000)
            d.scanDevices[device.id] = device
            state.deviceOut(device)
        }
        call.respond(HttpStatusCode.Created, out)
    }

    post("/v1/schools/{id}/scan-devices/{deviceId}/revoke") {
        val auth = call.requireAuth(state)
        state.tx {
            val school = state.ownedSchool(auth.user.id, call.parameters["id"])
            val device = d.scanDevices[call.parameters["deviceId"]]?.takeIf { it.schoolId == school.id }
                ?: fail(HttpStatusCode.NotFound, "DEVICE_NOT_FOUND", "Ese escáner no existe.")
            device.status = "revoked"
        }
        call.respond(HttpStatusCode.NoContent)
    }

    get("/v1/scan-invitations") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val now = System.currentTimeMillis()
            d.scanDevices.values.filter {
                it.status == "pending" && it.expiresAt > now && auth.user.phoneVerified && it.phone == auth.user.phoneE164
            }.map { state.invitationOut(it) }
        }
        call.respond(out)
    }

    post("/v1/scan-invitations/{id}/accept") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val device = state.invitationFor(auth.user, call.parameters["id"])
            device.status = "active"
            device.userId = auth.user.id
            device.acceptedAt = System.currentTimeMillis()
            state.invitationOut(device)
        }
        call.respond(out)
    }

    post("/v1/scan-invitations/{id}/decline") {
        val auth = call.requireAuth(state)
        state.tx { state.invitationFor(auth.user, call.parameters["id"]).status = "declined" }
        call.respond(HttpStatusCode.NoContent)
    }

    // Body: { device_id, scans: [{ client_id, qr_code, kind, scanned_at }] }.
    post("/v1/attendance/scan") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val out = state.tx {
            val device = d.scanDevices[b.str("device_id")]
            if (device == null || device.status != "active" || device.userId != auth.user.id)
                fail(HttpStatusCode.Forbidden, "DEVICE_NOT_ACTIVE", "Este celular ya no escanea para el colegio.")
            val now = System.currentTimeMillis()
            val results = (b["scans"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { state.scanOne(device, it, now) }
            ScanResponseOut(results, results.count { it.status == "accepted" }, results.count { it.duplicate })
        }
        call.respond(out)
    }

    get("/v1/schools/{id}/attendance/summary") {
        val auth = call.requireAuth(state)
        val date = call.request.queryParameters["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: limaToday()
        val out = state.tx {
            val (school, role) = state.schoolFor(auth.user.id, call.parameters["id"])
            if (role != "owner" && role != "teacher") forbidden("Solo el personal del colegio ve la asistencia.")
            val rooms = state.schools.classroomsOf(school.id).filter { it.status == "active" }.map { c ->
                val day = state.classroomDay(c, date)
                ClassroomSummaryOut(c.id, c.name, c.level, c.grade, c.section, day.present, day.late, day.absent, day.noClass,
                    d.schedules[c.id] == null)
            }
            SchoolSummaryOut(school.id, date.toString(), rooms.sumOf { it.present }, rooms.sumOf { it.late }, rooms.sumOf { it.absent }, rooms)
        }
        call.respond(out)
    }

    get("/v1/classrooms/{id}/attendance") {
        val auth = call.requireAuth(state)
        val date = call.request.queryParameters["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: limaToday()
        val out = state.tx {
            val (classroom, role) = state.classroomFor(auth.user.id, call.parameters["id"])
            if (role == "guardian" || role == "student") forbidden("Solo el personal del aula ve su asistencia.")
            state.classroomDay(classroom, date)
        }
        call.respond(out)
    }
}
