package pe.midanex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pe.midanex.app.data.TokenPairDto

/**
 * Issue 14: the school dialogs (J1-J16, J18) through MainActivity against the stand-in server, opened from the home
 * tile "Colegio" as a director or a committee member opens them, plus the branches they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class SchoolDialogsJobsTest : JobsTest() {

    private class Stage(val ana: TokenPairDto, val schoolId: String, val classroomId: String, val students: List<JsonObject>)

    private fun http(method: String, path: String, token: String? = null, body: String? = null): JsonElement {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText()
        return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
    }

    private fun JsonElement.str(key: String) = jsonObject.getValue(key).jsonPrimitive.content

    /** Ana's active school with classroom 3.º A of primaria and its students, enrolled by the school's back office. */
    private fun stage(vararg names: String = arrayOf("Luis Quispe", "Rosa Mamani")): Stage {
        val ana = seedUser()
        val id = http("POST", "/v1/schools", ana.accessToken, """{"name":"Colegio Sol","ruc":"20123456789"}""").str("id")
        http("POST", "/v1/schools/$id/submit", ana.accessToken)
        http("POST", "/backoffice/schools/$id/review", body = """{"approve":true}""")
        val classroom = http("POST", "/v1/schools/$id/classrooms", ana.accessToken, """{"level":"primaria","grade":3,"section":"A"}""").str("id")
        val students = names.map { http("POST", "/backoffice/classrooms/$classroom/students", body = """{"name":"$it"}""").jsonObject }
        return Stage(ana, id, classroom, students)
    }

    /** Taps the last node with [text]: the one in the dialog on top. */
    private fun tapTop(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    private fun openSchool(t: TokenPairDto, name: String = "Ana Quispe"): ActivityScenario<MainActivity> {
        val scenario = launchSignedIn(t, name)
        see("Colegio", 20_000)
        tap("Colegio")
        see("Colegio Sol")
        tap("Colegio Sol")
        return scenario
    }

    /** A user who redeems [code] (a guardian's or a committee member's invitation) on the server. */
    private fun redeemer(code: String, email: String, phone: String, first: String): TokenPairDto =
        seedUser(email = email, phone = phone, firstName = first).also { http("POST", "/v1/invitations/redeem", it.accessToken, """{"code":"$code"}""") }

    /** Tere, a teacher of the school, with course Matemática of 3.º A and its assignment "Ensayo" (course, assignment ids). */
    private fun course(s: Stage): Triple<TokenPairDto, String, String> {
        val code = http("POST", "/backoffice/schools/${s.schoolId}/invitations", body = """{"role":"teacher"}""").str("code")
        val tere = redeemer(code, "tere@example.pe", "+51933333333", "Tere")
        val course = http("POST", "/v1/classrooms/${s.classroomId}/courses", s.ana.accessToken,
            """{"name":"Matemática","teacher_user_id":"${tere.user.id}"}""").str("id")
        http("POST", "/v1/courses/$course/assignments", tere.accessToken, """{"title":"Ensayo"}""")
        return Triple(tere, course, http("GET", "/v1/courses/$course/assignments", tere.accessToken).jsonArray.single().str("id"))
    }

    /** The guardian [t] hands in a file for [studentId], as the app uploads it: a slot, the bytes, the confirmation. */
    private fun handIn(t: TokenPairDto, assignment: String, studentId: String) {
        val slot = http("POST", "/v1/assignments/$assignment/submissions/upload-url", t.accessToken,
            """{"student_id":"$studentId","content_type":"application/pdf","size_bytes":4,"file_name":"ensayo.pdf"}""")
        (URL(slot.str("upload_url")).openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write("%PDF".toByteArray()) }
            responseCode
        }
        http("POST", "/v1/assignments/$assignment/submissions/confirm", t.accessToken,
            """{"student_id":"$studentId","media_key":"${slot.str("key")}","file_name":"ensayo.pdf"}""")
    }

    /** Opens the classroom [name] of the open school and picks [action] in its menu. */
    private fun classroomAction(name: String, action: String) {
        tapTop(name)
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Acciones de $name")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Acciones de $name").performClick()
        tapTop(action)
    }

    /** Ana's own phone invited as the school's scanner "Puerta", and accepted. */
    private fun ownScanner(s: Stage) {
        http("POST", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken, """{"phone":"987654321","label":"Puerta"}""")
        val invitation = http("GET", "/v1/scan-invitations", s.ana.accessToken).jsonArray.single()
        http("POST", "/v1/scan-invitations/${invitation.str("id")}/accept", s.ana.accessToken)
    }

    /** A photo holding the QR of [code], as the gallery hands it back. */
    private fun qrPhoto(code: String): Uri {
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        val file = File(app.cacheDir, "qr-$code.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Answers the activity the app started for a result (a picker) with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun marks(s: Stage) = http("GET", "/v1/classrooms/${s.classroomId}/attendance", s.ana.accessToken)
        .jsonObject.getValue("students").jsonArray.filter { it.str("status") != "absent" }

    /** Stands between the app and the server; cut() drops every connection, as a network that fails. */
    private class Proxy(private val port: Int) {
        private val listener = ServerSocket(0)
        private val open = Collections.synchronizedList(mutableListOf<Socket>())
        @Volatile private var online = true
        val url = "http://127.0.0.1:${listener.localPort}"

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    if (!online) { client.close(); continue }
                    val upstream = Socket("127.0.0.1", port)
                    open += client
                    open += upstream
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close(); to.close() }
        }

        fun cut() {
            online = false
            synchronized(open) { open.forEach { runCatching { it.close() } }; open.clear() }
        }

        fun restore() { online = true }
    }

    // ---- J1, J6: today's attendance, a classroom's day, and the timetable it asks for ----

    @Test
    fun attendanceShowsTodayPerClassroomAndAsksForTheTimetableItLacks() {
        val s = stage()
        openSchool(s.ana)
        tap("Asistencia por QR")
        see("0 presentes · 0 tarde · 2 faltan")
        tapTop("3.º A")
        see("Rosa Mamani")
        assertEquals(2, rule.onAllNodesWithText("Falta").fetchSemanticsNodes().size)
        tap("Poner horario")
        type("Hora de entrada", "7:30")
        type("Tarde a partir de", "08:00")
        type("Hora de salida", "13:00")
        tap("Guardar horario en 1 aula")
        see("Horario guardado en 1 aula(s): entrada 07:30, tarde desde 08:00.")
        val day = http("GET", "/v1/classrooms/${s.classroomId}/attendance", s.ana.accessToken)
        assertEquals("08:00", day.str("late_after"))
    }

    // ---- J2: scanner phones ----

    @Test
    fun directorInvitesAPhoneToScanAndCancelsTheInvitation() {
        val s = stage()
        openSchool(s.ana)
        tap("Asistencia por QR")
        type("Celular del escáner (9 dígitos)", "912345678")
        type("Nombre del escáner (por ejemplo Puerta principal)", "Puerta 2")
        tap("Invitar este celular")
        see("Invitación enviada: el celular la acepta desde su menú.")
        assertEquals("pending", http("GET", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken).jsonArray.single().str("status"))
        tap("Cancelar la invitación")
        see("Invitación cancelada.")
        assertEquals(0, http("GET", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken).jsonArray.size)
    }

    // ---- J5: the invited phone answers from the drawer ----

    @Test
    fun invitedPhoneAcceptsTheScannerInvitationFromTheDrawer() {
        val s = stage()
        val beto = seedUser(email = "beto@example.pe", phone = "+51912345678", firstName = "Beto")
        http("POST", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken, """{"phone":"912345678","label":"Puerta 2"}""")
        launchSignedIn(beto, "Beto Quispe")
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        tap("Invitaciones")
        see("Colegio Sol")
        tapTop("Aceptar")
        see("Listo: ahora puedes escanear en Colegio Sol.")
        val device = http("GET", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken).jsonArray.single()
        assertEquals("active" to beto.user.id, device.str("status") to device.str("user_id"))
    }

    // ---- J3: scanning as the linked scanner, and a repeated scan suppressed ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun linkedScannerReadsACredentialFromAGalleryPhotoOnce() {
        val s = stage()
        ownScanner(s)
        val scenario = openSchool(s.ana)
        tap("Asistencia por QR")
        tap("Escanear")
        see("Escanear · Puerta")
        val photo = qrPhoto(s.students[0].str("qr_code"))
        tap("Elegir foto del QR")
        pick(scenario, photo)
        see("• Luis Q. · 3.º A · Presente")
        // The same credential again within seconds (a second photo, a frame, a double tap) is not sent again.
        tap("Elegir foto del QR")
        pick(scenario, photo)
        rule.waitForIdle()
        assertEquals(1, rule.onAllNodesWithText("Luis Q. · 3.º A", substring = true).fetchSemanticsNodes().size)
        assertEquals(listOf("Luis Quispe"), marks(s).map { it.str("name") })
        tap("Terminar")
        see("1 presentes · 0 tarde · 1 faltan")
    }

    // ---- J4: a scan queued offline, then flushed ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scanWithoutNetworkIsQueuedAndUploadedLater() {
        val s = stage()
        ownScanner(s)
        val proxy = Proxy(URL(server.baseUrl).port)
        System.setProperty("maki.api.base.url", proxy.url)
        val scenario = openSchool(s.ana)
        tap("Asistencia por QR")
        tap("Escanear")
        proxy.cut()
        tap("Elegir foto del QR")
        pick(scenario, qrPhoto(s.students[1].str("qr_code")))
        see("1 escaneo(s) guardados sin red.")
        assertEquals(0, marks(s).size)
        proxy.restore()
        tapTop("Subir ahora")
        see("1 escaneo(s) subidos.")
        see("• Rosa M. · 3.º A · Presente")
        assertEquals(listOf("Rosa Mamani"), marks(s).map { it.str("name") })
    }

    // ---- J7: remove an empty classroom ----

    @Test
    fun directorRemovesAnEmptyClassroomAfterConfirming() {
        val s = stage()
        http("POST", "/v1/schools/${s.schoolId}/classrooms", s.ana.accessToken, """{"level":"primaria","grade":3,"section":"B"}""")
        openSchool(s.ana)
        classroomAction("3.º B", "Quitar esta aula")
        tap("Sí, quitar 3.º B")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("3.º B").fetchSemanticsNodes().isEmpty() }
        val rooms = http("GET", "/v1/schools/${s.schoolId}", s.ana.accessToken).jsonObject.getValue("classrooms").jsonArray
        assertEquals(listOf("3.º A"), rooms.map { it.str("name") })
    }

    // ---- J8: BAPE turns ----

    @Test
    fun bapeTurnsAreBuiltInAlphabeticalOrderAndOneIsSkippedWithAReason() {
        val s = stage()
        redeemer(s.students[0].str("guardian_code"), "carla@example.pe", "+51911111111", "Carla")
        redeemer(s.students[1].str("guardian_code"), "beto@example.pe", "+51922222222", "Beto")
        openSchool(s.ana)
        classroomAction("3.º A", "Turnos BAPE")
        see("Esta semana todavía no tiene turnos armados.")
        tap("Armar los turnos")
        see("Beto Quispe (Rosa Mamani)")
        val week = http("GET", "/v1/classrooms/${s.classroomId}/bape", s.ana.accessToken).jsonObject.getValue("slots").jsonArray
        assertEquals(listOf("Beto Quispe", "Carla Quispe", "Beto Quispe", "Carla Quispe", "Beto Quispe"), week.map { it.str("guardian_name") })
        rule.onAllNodesWithText("Saltar")[0].performScrollTo().performClick()
        type("Motivo del salto", "Viaje familiar")
        tap("Saltar con motivo")
        see("Saltado: Viaje familiar")
        assertEquals("skipped", http("GET", "/v1/classrooms/${s.classroomId}/bape", s.ana.accessToken).jsonObject
            .getValue("slots").jsonArray[0].str("status"))
    }

    // ---- J9: transfer certificates: issue, CSV, void, and redeem in another school ----

    @Test
    fun transferCertificateIsIssuedOpenedAsCsvVoidedAndAnotherRedeemedElsewhere() {
        val s = stage()
        val luna = http("POST", "/v1/schools", s.ana.accessToken, """{"name":"Colegio Luna","ruc":"20999999999"}""").str("id")
        http("POST", "/v1/schools/$luna/submit", s.ana.accessToken)
        http("POST", "/backoffice/schools/$luna/review", body = """{"approve":true}""")
        http("POST", "/v1/schools/$luna/classrooms", s.ana.accessToken, """{"level":"secundaria","grade":1,"section":"C"}""")
        val scenario = openSchool(s.ana)
        classroomAction("3.º A", "Traslado")
        tap("Luis Quispe")
        tap("Emitir constancia (código de 30 días)")
        val luis = s.students[0].str("student_id")
        rule.waitUntil(10_000) { http("GET", "/v1/students/$luis/transfers", s.ana.accessToken).jsonArray.isNotEmpty() }
        val code = http("GET", "/v1/students/$luis/transfers", s.ana.accessToken).jsonArray.single().str("code")
        see("Constancia $code emitida con vigencia de 30 días.")
        tap("Abrir CSV")
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals("text/csv", opened.type)
            val csv = File(app.cacheDir, "shared-images/constancia-${s.students[0].str("code_number")}.csv").readText()
            assertEquals(true, csv.contains("$code,Luis,Quispe,,primaria,3,A"))
        }
        tap("Anular")
        see("Anulada")
        // A new certificate, redeemed by the other school: the student is enrolled there with the minimum.
        val second = http("POST", "/v1/students/$luis/transfers", s.ana.accessToken).str("code")
        scenario.close()
        launchSignedIn(s.ana)
        see("Colegio Luna", 20_000)
        tap("Colegio")
        tap("Colegio Luna")
        classroomAction("1.º C", "Traslado")
        type("Código de la constancia", second)
        tap("Canjear el código en esta aula")
        see("Alumno admitido: Luis Quispe · código 1003.", 10_000)
        assertEquals("redeemed", http("GET", "/v1/students/$luis/transfers", s.ana.accessToken).jsonArray[0].str("status"))
    }

    // ---- J16: homework submissions, returned with a reason and then reviewed ----

    @Test
    fun teacherReturnsASubmissionWithAReasonAndReviewsTheOneSentAgain() {
        val s = stage()
        val (tere, _, assignment) = course(s)
        val carla = redeemer(s.students[0].str("guardian_code"), "carla@example.pe", "+51911111111", "Carla")
        val luis = s.students[0].str("student_id")
        handIn(carla, assignment, luis)
        val scenario = openSchool(tere, "Tere Quispe")
        tapTop("3.º A")
        tap("Matemática · 0 mat. · 1 tarea(s)")
        see("• Ensayo ›")
        tap("• Ensayo ›")
        see("Entregas del aula (1)")
        tap("Devolver")
        type("Por qué se devuelve (le llega al apoderado)", "Falta la conclusión")
        tap("Devolver con motivo")
        see("Entrega devuelta: la familia ya la ve en el feed.")
        val mine = http("GET", "/v1/assignments/$assignment/submissions", carla.accessToken).jsonObject.getValue("mine")
        assertEquals("devuelto" to "Falta la conclusión", mine.str("status") to mine.str("returned_reason"))
        handIn(carla, assignment, luis)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("• Ensayo ›")
        see("Entregado")
        tap("Revisar")
        tap("Marcar revisada")
        see("Revisado por Tere Quispe")
        assertEquals("revisado", http("GET", "/v1/assignments/$assignment/submissions", carla.accessToken).jsonObject.getValue("mine").str("status"))
    }

    // ---- J18: the waiting room of a live class ----

    @Test
    fun teacherAdmitsTheStudentWaitingForTheLiveClass() {
        val s = stage()
        val (tere, course) = course(s)
        val session = http("POST", "/v1/class-sessions", tere.accessToken, """{"course_id":"$course"}""").jsonObject.getValue("session").str("id")
        val luis = redeemer(s.students[0].str("student_code"), "luis@example.pe", "+51944444444", "Luis")
        assertEquals("waiting", http("POST", "/v1/class-sessions/$session/join", luis.accessToken).str("status"))
        openSchool(tere, "Tere Quispe")
        tapTop("3.º A")
        tap("Matemática · 0 mat. · 1 tarea(s)")
        see("Sala de espera")
        tap("Sala de espera")
        see("1 persona(s) esperando para entrar")
        tap("Admitir")
        see("Luis Quispe entró a la clase.")
        assertEquals("admitted", http("POST", "/v1/class-sessions/$session/join", luis.accessToken).str("status"))
    }
}
