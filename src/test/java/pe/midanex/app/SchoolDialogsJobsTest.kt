/*
 * Drives the school dialogs of MainActivity as a director, teacher, committee member, guardian,
 * student or scanner phone would, while building and checking the data over raw HTTP. stage
 * creates and approves a school with one classroom and its students. course, committee, redeemer
 * and liveClass then add teachers, committee members and other roles by redeeming invitation codes
 * that the school's back office issues. openSchool and openMoney launch a signed-in screen and
 * reach the wanted dialog by its texts. Each test then acts through tapTop, type and pick, and
 * reads the server again to check what the dialog did. Proxy sits between the app and the server
 * to drop or hold connections for the offline scanning test.
 */
package pe.midanex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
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
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pe.midanex.app.data.TokenPairDto

/**
 * The school dialogs through MainActivity against the stand-in server, opened from the home
 * tile "Colegio" as a director, a committee member, a guardian or a student opens them, plus the branches they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class SchoolDialogsJobsTest : JobsTest() {

    /**
     * Every screen this class launches, closed after each test.
     */
    private val screens = mutableListOf<ActivityScenario<MainActivity>>()

    /** Each test leaves no screen running behind it (its pollers and animations would slow the next one). */
    @After
    fun closeScreens() = screens.forEach { runCatching { it.close() } }

    /**
     * Registers the scenario so closeScreens closes it, including one the test already closed
     * itself; runCatching keeps a failing close from skipping the rest.
     */
    private fun launch(t: TokenPairDto, name: String) = launchSignedIn(t, name).also { screens += it }

    /**
     * The ids a test needs after stage: the director's tokens, the school, its classroom, and the
     * students' JSON objects with their codes.
     */
    private class Stage(val ana: TokenPairDto, val schoolId: String, val classroomId: String, val students: List<JsonObject>)

    /**
     * Sends one request to the server, with an optional bearer token and an optional JSON body,
     * and gives back the parsed reply.
     */
    private fun http(method: String, path: String, token: String? = null, body: String? = null): JsonElement {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        /**
         * Only a request with a body turns on output and declares it as JSON.
         */
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        /**
         * A status of 400 or above is read from the error stream, so error bodies such as the
         * class session's refusal come back as JSON instead of throwing.
         */
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText()
        /**
         * An empty reply becomes an empty object, so callers that ignore the result need no
         * special case.
         */
        return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
    }

    /**
     * Reads a key's primitive as text, and throws if the key is missing.
     */
    private fun JsonElement.str(key: String) = jsonObject.getValue(key).jsonPrimitive.content

    /** Ana's active school with classroom 3.º A of primaria and its students, enrolled by the school's back office. */
    private fun stage(vararg names: String = arrayOf("Luis Quispe", "Rosa Mamani")): Stage {
        val ana = seedUser()
        // The school is created by ana, submitted, and approved through the back-office route,
        // which takes no token.
        val id = http("POST", "/v1/schools", ana.accessToken, """{"name":"Colegio Sol","ruc":"20123456789"}""").str("id")
        http("POST", "/v1/schools/$id/submit", ana.accessToken)
        http("POST", "/backoffice/schools/$id/review", body = """{"approve":true}""")
        // Level primaria, grade 3, section A is the classroom the dialogs show as "3.º A".
        val classroom = http("POST", "/v1/schools/$id/classrooms", ana.accessToken, """{"level":"primaria","grade":3,"section":"A"}""").str("id")
        // Each enrolled student's object carries the codes later used for QR scans, guardians,
        // students and transfers.
        val students = names.map { http("POST", "/backoffice/classrooms/$classroom/students", body = """{"name":"$it"}""").jsonObject }
        return Stage(ana, id, classroom, students)
    }


    /** Waits until the app has started an activity (a viewer) and returns its intent. */
    private fun started(scenario: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        waitFor(30_000) {
            // Each call takes the next started intent from the shadow, so intents without a type
            // are passed over until a viewer's intent shows up.
            scenario.onActivity { activity -> intent = shadowOf(activity).nextStartedActivity }
            intent?.type != null
        }
        return intent!!
    }

    private fun openSchool(t: TokenPairDto, name: String = "Ana Quispe"): ActivityScenario<MainActivity> {
        val scenario = launch(t, name)
        // The home's school tile opens the schools once the app's settings are in (the drawer then offers invitations).
        see("Invitaciones", 30_000)
        // tapTop taps the last node with the text, which is the one in the dialog on top.
        tapTop("Colegio")
        tapTop("Colegio Sol")
        return scenario
    }

    /** A user who redeems [code] (a guardian's or a committee member's invitation) on the server. */
    private fun redeemer(code: String, email: String, phone: String, first: String): TokenPairDto =
        seedUser(email = email, phone = phone, firstName = first).also { http("POST", "/v1/invitations/redeem", it.accessToken, """{"code":"$code"}""") }

    /** Tere, a teacher of the school, with course Matemática of 3.º A and its assignment "Ensayo" (course, assignment ids). */
    private fun course(s: Stage): Triple<TokenPairDto, String, String> {
        // The invitation code comes from the back office with role teacher, and redeeming it makes
        // tere a teacher of the school.
        val code = http("POST", "/backoffice/schools/${s.schoolId}/invitations", body = """{"role":"teacher"}""").str("code")
        val tere = redeemer(code, "tere@example.pe", "+51933333333", "Tere")
        val course = http("POST", "/v1/classrooms/${s.classroomId}/courses", s.ana.accessToken,
            """{"name":"Matemática","teacher_user_id":"${tere.user.id}"}""").str("id")
        http("POST", "/v1/courses/$course/assignments", tere.accessToken, """{"title":"Ensayo"}""")
        // single requires exactly one assignment, the one just created.
        return Triple(tere, course, http("GET", "/v1/courses/$course/assignments", tere.accessToken).jsonArray.single().str("id"))
    }

    /** Tere's course Matemática of 3.º A with its live class opened by her (Tere, the session's id). */
    private fun liveClass(s: Stage): Pair<TokenPairDto, String> {
        val (tere, course) = course(s)
        // The session id sits inside the reply's "session" object.
        return tere to http("POST", "/v1/class-sessions", tere.accessToken, """{"course_id":"$course"}""").jsonObject.getValue("session").str("id")
    }

    /** The guardian [t] hands in a file for [studentId], as the app uploads it: a slot, the bytes, the confirmation. */
    private fun handIn(t: TokenPairDto, assignment: String, studentId: String) {
        // size_bytes is 4, matching the four bytes of "%PDF" written below.
        val slot = http("POST", "/v1/assignments/$assignment/submissions/upload-url", t.accessToken,
            """{"student_id":"$studentId","content_type":"application/pdf","size_bytes":4,"file_name":"ensayo.pdf"}""")
        (URL(slot.str("upload_url")).openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write("%PDF".toByteArray()) }
            // Reading the response code is what sends the PUT and waits for it to finish.
            responseCode
        }
        // The confirmation points the submission at the uploaded key.
        http("POST", "/v1/assignments/$assignment/submissions/confirm", t.accessToken,
            """{"student_id":"$studentId","media_key":"${slot.str("key")}","file_name":"ensayo.pdf"}""")
    }

    /** Beto and Dora, the committee of 3.º A, and a fee "Cuota de paseo" of S/ 30.00 for the whole classroom (its id). */
    private fun committee(s: Stage): Triple<TokenPairDto, TokenPairDto, String> {
        // A fresh code is issued for each call, one for each committee member.
        fun code() = http("POST", "/backoffice/schools/${s.schoolId}/invitations", body = """{"role":"committee","classroom_id":"${s.classroomId}"}""").str("code")
        val beto = redeemer(code(), "beto@example.pe", "+51922222222", "Beto")
        val dora = redeemer(code(), "dora@example.pe", "+51955555555", "Dora")
        // amount_minor 3000 shows as S/ 30.00, and an empty participant list applies the fee to
        // the whole classroom.
        val fee = http("POST", "/v1/classrooms/${s.classroomId}/fees", beto.accessToken,
            """{"concept":"Cuota de paseo","kind":"activity","amount_minor":3000,"participant_ids":[]}""").str("id")
        return Triple(beto, dora, fee)
    }

    private fun openMoney(t: TokenPairDto, name: String): ActivityScenario<MainActivity> =
        openSchool(t, name).also { classroomAction("3.º A", "Dinero del comité del aula") }

    private fun payments(s: Stage, t: TokenPairDto) = http("GET", "/v1/classrooms/${s.classroomId}/fees/payments", t.accessToken).jsonArray

    /** A guardian of [student] declares the whole fee paid, with a voucher photo. */
    private fun declare(s: Stage, fee: String, student: JsonObject, email: String, phone: String) {
        // The guardian account is made by redeeming the student's guardian_code.
        val guardian = redeemer(student.str("guardian_code"), email, phone, "Gina")
        // size_bytes is 3, matching the three voucher bytes uploaded below.
        val slot = http("POST", "/v1/fees/$fee/voucher-url", guardian.accessToken, """{"content_type":"image/jpeg","size_bytes":3}""")
        (URL(slot.str("upload_url")).openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write(byteArrayOf(1, 2, 3)) }
            responseCode
        }
        // The payment is declared with method "yape" and points at the uploaded voucher.
        http("POST", "/v1/fees/$fee/payments", guardian.accessToken,
            """{"student_id":"${student.str("student_id")}","method":"yape","voucher_key":"${slot.str("key")}"}""")
    }

    /** Opens the classroom [name] of the open school and picks [action] in its menu. */
    private fun classroomAction(name: String, action: String) {
        tapTop(name)
        // The classroom's menu icon appears only once the classroom has opened.
        waitFor(10_000) { rule.onAllNodes(hasContentDescription("Acciones de $name")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Acciones de $name").performClick()
        tapTop(action)
    }

    /** Ana's own phone invited as the school's scanner "Puerta", and accepted. */
    private fun ownScanner(s: Stage) {
        // The nine digits are Ana's seeded phone without its +51 prefix, so the invitation is
        // listed under her own account.
        http("POST", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken, """{"phone":"987654321","label":"Puerta"}""")
        // single requires that exactly this one invitation is pending.
        val invitation = http("GET", "/v1/scan-invitations", s.ana.accessToken).jsonArray.single()
        http("POST", "/v1/scan-invitations/${invitation.str("id")}/accept", s.ana.accessToken)
    }

    /** A photo holding the QR of [code], as the gallery hands it back. */
    private fun qrPhoto(code: String): Uri {
        // Encodes the code as a 300×300 module matrix, the same size as the bitmap below.
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Bitmap.setPixel takes ARGB ints, so set modules become opaque black and clear ones
        // white.
        for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        // The file is named after the code, so photos of different codes do not overwrite each
        // other.
        val file = File(app.cacheDir, "qr-$code.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Answers the activity the app started for a result (a picker) with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        // Lets the app start the picker before its result is handed back.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Keeps only the students whose status for the day is not "absent".
     */
    private fun marks(s: Stage) = http("GET", "/v1/classrooms/${s.classroomId}/attendance", s.ana.accessToken)
        .jsonObject.getValue("students").jsonArray.filter { it.str("status") != "absent" }

    /**
     * Stands between the app and the server; cut() drops every connection, as a network that fails; stall() drops them
     * and holds each new one unanswered, as a network too slow to reach the server.
     */
    private class Proxy(private val port: Int) {
        /**
         * Port 0 lets the system choose a free local port, which url then exposes.
         */
        private val listener = ServerSocket(0)
        /**
         * Synchronized because the accept thread adds sockets while cut or stall closes them from
         * the test thread.
         */
        private val open = Collections.synchronizedList(mutableListOf<Socket>())
        /**
         * Volatile flags, set by the test thread and read on the accept thread for each new
         * connection.
         */
        @Volatile private var online = true
        @Volatile private var stalled = false
        val url = "http://127.0.0.1:${listener.localPort}"

        init {
            thread(isDaemon = true) {
                while (true) {
                    // The loop ends only if accept fails.
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    // Offline: every new connection is closed at once.
                    if (!online) { client.close(); continue }
                    // Stalled: the client is kept open with no upstream, so its request never gets
                    // an answer; it is listed so that a later drop closes it.
                    if (stalled) { open += client; continue }
                    // Otherwise a fresh upstream connection is opened and bytes are copied both
                    // ways on their own threads.
                    val upstream = Socket("127.0.0.1", port)
                    open += client
                    open += upstream
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }

        /**
         * Copies until the stream ends or fails, then closes both sockets, so the opposite pipe
         * ends too.
         */
        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close(); to.close() }
        }

        /**
         * Connections already open are dropped, and new ones are refused.
         */
        fun cut() {
            online = false
            drop()
        }

        /**
         * Connections already open are dropped, and new ones are held without an answer.
         */
        fun stall() {
            stalled = true
            drop()
        }

        private fun drop() = synchronized(open) { open.forEach { runCatching { it.close() } }; open.clear() }

        /**
         * From now on new connections are forwarded again.
         */
        fun restore() { online = true; stalled = false }
    }

    // ---- Today's attendance, a classroom's day, and the timetable it asks for ----

    @Test
    fun attendanceShowsTodayPerClassroomAndAsksForTheTimetableItLacks() {
        val s = stage()
        openSchool(s.ana)
        tapTop("Asistencia por QR")
        // Neither student has been marked yet, so both count as missing.
        see("0 presentes · 0 tarde · 2 faltan")
        tapTop("3.º A")
        see("Rosa Mamani")
        // Each of the two students shows one "Falta" row.
        assertEquals(2, rule.onAllNodesWithText("Falta").fetchSemanticsNodes().size)
        tapTop("Poner horario")
        // "7:30" is typed without a leading zero, and the saved message shows it as 07:30.
        type("Hora de entrada", "7:30")
        type("Tarde a partir de", "08:00")
        type("Hora de salida", "13:00")
        tapTop("Guardar horario en 1 aula")
        see("Horario guardado en 1 aula(s): entrada 07:30, tarde desde 08:00.")
        val day = http("GET", "/v1/classrooms/${s.classroomId}/attendance", s.ana.accessToken)
        // The server kept the late-from time given in the dialog.
        assertEquals("08:00", day.str("late_after"))
    }

    // ---- Scanner phones ----

    @Test
    fun directorInvitesAPhoneToScanAndCancelsTheInvitation() {
        val s = stage()
        openSchool(s.ana)
        tapTop("Asistencia por QR")
        type("Celular del escáner (9 dígitos)", "912345678")
        type("Nombre del escáner (por ejemplo Puerta principal)", "Puerta 2")
        tapTop("Invitar este celular")
        see("Invitación enviada: el celular la acepta desde su menú.")
        // The invited phone stays pending until it accepts.
        assertEquals("pending", http("GET", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken).jsonArray.single().str("status"))
        tapTop("Cancelar la invitación")
        see("Invitación cancelada.")
        // Cancelling removes the device entry altogether.
        assertEquals(0, http("GET", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken).jsonArray.size)
    }

    // ---- The invited phone answers from the drawer ----

    @Test
    fun invitedPhoneAcceptsTheScannerInvitationFromTheDrawer() {
        val s = stage()
        // beto's phone has the nine digits invited below, so the invitation reaches his drawer.
        val beto = seedUser(email = "beto@example.pe", phone = "+51912345678", firstName = "Beto")
        http("POST", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken, """{"phone":"912345678","label":"Puerta 2"}""")
        launch(beto, "Beto Quispe")
        see("Invitaciones", 30_000)
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        // Twenty ticks of 50 ms move the held clock one second.
        repeat(20) { tick() } // the drawer slides in
        tapTop("Invitaciones")
        see("Colegio Sol")
        tapTop("Aceptar")
        see("Listo: ahora puedes escanear en Colegio Sol.")
        val device = http("GET", "/v1/schools/${s.schoolId}/scan-devices", s.ana.accessToken).jsonArray.single()
        // Accepting activates the device and links it to beto's account.
        assertEquals("active" to beto.user.id, device.str("status") to device.str("user_id"))
    }

    // ---- Scanning as the linked scanner, and a repeated scan suppressed ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun linkedScannerReadsACredentialFromAGalleryPhotoOnce() {
        val s = stage()
        ownScanner(s)
        // The permission is granted so the scanner tries to open the camera, and it fails because
        // the host has none.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scenario = openSchool(s.ana)
        tapTop("Asistencia por QR")
        tapTop("Escanear")
        see("Escanear · Puerta")
        // CameraX starts and finds no camera on this host: the scanner says so and keeps the photo and the typed code.
        see("No se pudo abrir la cámara: elige una foto del QR o escribe el código.", 30_000)
        // The first student's QR is Luis's credential.
        val photo = qrPhoto(s.students[0].str("qr_code"))
        tapTop("Elegir foto del QR")
        pick(scenario, photo)
        see("• Luis Q. · 3.º A · Presente")
        // The same credential again within seconds (a second photo, a frame, a double tap) is not sent again.
        tapTop("Elegir foto del QR")
        // The same photo is picked again within seconds.
        pick(scenario, photo)
        rule.waitForIdle()
        // Only one line for Luis appears after the second pick.
        assertEquals(1, rule.onAllNodesWithText("Luis Q. · 3.º A", substring = true).fetchSemanticsNodes().size)
        // The server has exactly one mark.
        assertEquals(listOf("Luis Quispe"), marks(s).map { it.str("name") })
        tapTop("Terminar")
        // One of the two students is present after the scan.
        see("1 presentes · 0 tarde · 1 faltan")
    }

    // ---- A scan queued offline, then flushed ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scanWithoutNetworkIsQueuedAndUploadedLater() {
        // A third student gives a second scan that waits behind another while the network stalls.
        val s = stage("Luis Quispe", "Rosa Mamani", "Eva Flores")
        ownScanner(s)
        // The proxy forwards to the server's port.
        val proxy = Proxy(URL(server.baseUrl).port)
        // Set before the screen starts, so the app's requests go through the proxy.
        System.setProperty("maki.api.base.url", proxy.url)
        val scenario = openSchool(s.ana)
        tapTop("Asistencia por QR")
        tapTop("Escanear")
        // The network is cut only once the scanner is open, so the scan has to be queued.
        proxy.cut()
        tapTop("Elegir foto del QR")
        // The second student, Rosa, is scanned offline.
        pick(scenario, qrPhoto(s.students[1].str("qr_code")))
        see("1 escaneo(s) guardados sin red.")
        // Nothing has reached the server yet.
        assertEquals(0, marks(s).size)
        proxy.restore()
        // The queue is sent once the network is restored.
        tapTop("Subir ahora")
        see("1 escaneo(s) subidos.")
        see("• Rosa M. · 3.º A · Presente")
        assertEquals(listOf("Rosa Mamani"), marks(s).map { it.str("name") })
        // Closed while one scan waits on a slow network and another waits behind it: both are kept, and sent later.
        proxy.stall()
        tapTop("Elegir foto del QR")
        pick(scenario, qrPhoto(s.students[0].str("qr_code")))
        tapTop("Elegir foto del QR")
        pick(scenario, qrPhoto(s.students[2].str("qr_code")))
        // The test waits for the scanner to come back after the second pick.
        see("Elegir foto del QR")
        tapTop("Terminar")
        // Closing the scanner keeps both the scan waiting on the network and the one queued behind
        // it.
        see("2 escaneo(s) guardados sin red.")
        proxy.restore()
        tapTop("Subir ahora")
        see("2 escaneo(s) subidos.")
        // A set, since the order of the marks is not checked.
        assertEquals(setOf("Luis Quispe", "Rosa Mamani", "Eva Flores"), marks(s).map { it.str("name") }.toSet())
    }

    // ---- Remove an empty classroom ----

    @Test
    fun directorRemovesAnEmptyClassroomAfterConfirming() {
        val s = stage()
        // 3.º B has no students, so it can be removed.
        http("POST", "/v1/schools/${s.schoolId}/classrooms", s.ana.accessToken, """{"level":"primaria","grade":3,"section":"B"}""")
        openSchool(s.ana)
        classroomAction("3.º B", "Quitar esta aula")
        tapTop("Sí, quitar 3.º B")
        gone("3.º B")
        val rooms = { http("GET", "/v1/schools/${s.schoolId}", s.ana.accessToken).jsonObject.getValue("classrooms").jsonArray }
        // The test waits for the server to drop the classroom, because the screen can change
        // before it does.
        waitFor(10_000) { rooms().size == 1 }
        assertEquals(listOf("3.º A"), rooms().map { it.str("name") })
    }

    // ---- BAPE turns ----

    @Test
    fun bapeTurnsAreBuiltInAlphabeticalOrderAndOneIsSkippedWithAReason() {
        val s = stage()
        // carla becomes the guardian of Luis and beto the guardian of Rosa.
        redeemer(s.students[0].str("guardian_code"), "carla@example.pe", "+51911111111", "Carla")
        redeemer(s.students[1].str("guardian_code"), "beto@example.pe", "+51922222222", "Beto")
        openSchool(s.ana)
        classroomAction("3.º A", "Turnos BAPE")
        see("Esta semana todavía no tiene turnos armados.")
        tapTop("Armar los turnos")
        see("Beto Quispe (Rosa Mamani)")
        val week = http("GET", "/v1/classrooms/${s.classroomId}/bape", s.ana.accessToken).jsonObject.getValue("slots").jsonArray
        // The two guardians alternate over five slots, starting with Beto because B sorts before
        // C.
        assertEquals(listOf("Beto Quispe", "Carla Quispe", "Beto Quispe", "Carla Quispe", "Beto Quispe"), week.map { it.str("guardian_name") })
        // The first slot's skip button.
        rule.onAllNodesWithText("Saltar")[0].scrolledTo().performClick()
        type("Motivo del salto", "Viaje familiar")
        tapTop("Saltar con motivo")
        see("Saltado: Viaje familiar")
        // Slot 0 is the one skipped.
        assertEquals("skipped", http("GET", "/v1/classrooms/${s.classroomId}/bape", s.ana.accessToken).jsonObject
            .getValue("slots").jsonArray[0].str("status"))
    }

    // ---- Transfer certificates: issue, CSV, void, mark redeemed, and redeem in another school ----

    @Test
    fun transferCertificateIsIssuedOpenedAsCsvVoidedRedeemedHereAndAnotherRedeemedElsewhere() {
        val s = stage()
        // A second approved school, Colegio Luna, with classroom 1.º C, where the last certificate
        // is redeemed.
        val luna = http("POST", "/v1/schools", s.ana.accessToken, """{"name":"Colegio Luna","ruc":"20999999999"}""").str("id")
        http("POST", "/v1/schools/$luna/submit", s.ana.accessToken)
        http("POST", "/backoffice/schools/$luna/review", body = """{"approve":true}""")
        http("POST", "/v1/schools/$luna/classrooms", s.ana.accessToken, """{"level":"secundaria","grade":1,"section":"C"}""")
        val scenario = openSchool(s.ana)
        classroomAction("3.º A", "Traslado")
        tapTop("Luis Quispe")
        see("Todavía no se emitió ninguna constancia a este alumno.")
        tapTop("Emitir constancia (código de 30 días)")
        val luis = s.students[0].str("student_id")
        // The test waits until the server holds the issued certificate.
        waitFor(30_000) { http("GET", "/v1/students/$luis/transfers", s.ana.accessToken).jsonArray.isNotEmpty() }
        val code = http("GET", "/v1/students/$luis/transfers", s.ana.accessToken).jsonArray.single().str("code")
        see("Constancia $code emitida con vigencia de 30 días.")
        tapTop("Abrir CSV")
        // started waits for the CSV viewer's intent.
        assertEquals("text/csv", started(scenario).type)
        // The CSV is named after the student's code_number and written under the cache's
        // shared-images folder.
        val csv = File(app.cacheDir, "shared-images/constancia-${s.students[0].str("code_number")}.csv").readText()
        // The row holds the certificate code, the name, an empty column, then level, grade and
        // section.
        assertEquals(true, csv.contains("$code,Luis,Quispe,,primaria,3,A"))
        tapTop("Anular")
        see("Anulada")
        // Another one, marked redeemed from the student's own classroom: its record is linked to the student.
        tapTop("Emitir constancia (código de 30 días)")
        // Marked redeemed from the student's own classroom.
        tapTop("Marcar canjeada")
        see("Código validado: la ficha de esta constancia se vinculó al alumno.")
        see("Canjeada por Colegio Sol")
        gone("Marcar canjeada")
        // Index 0 holds the newest certificate: the voided one is now second.
        val redeemed = http("GET", "/v1/students/$luis/transfers", s.ana.accessToken).jsonArray[0]
        assertEquals("redeemed" to luis, redeemed.str("status") to redeemed.str("redeemed_student_id"))
        // A new certificate, redeemed by the other school: the student is enrolled there with the minimum.
        val second = http("POST", "/v1/students/$luis/transfers", s.ana.accessToken).str("code")
        // The school screen is closed and a fresh one launched to reach Colegio Luna.
        scenario.close()
        launch(s.ana, "Ana Quispe")
        tapTop("Colegio")
        tapTop("Colegio Luna")
        classroomAction("1.º C", "Traslado")
        type("Código de la constancia", second)
        tapTop("Canjear el código en esta aula")
        see("Alumno admitido: Luis Quispe · código 1003.", 10_000)
        // Index 0 is again the newest, which is the certificate redeemed at Luna.
        assertEquals("redeemed", http("GET", "/v1/students/$luis/transfers", s.ana.accessToken).jsonArray[0].str("status"))
    }

    // ---- Homework submissions, returned with a reason and then reviewed ----

    @Test
    fun teacherReturnsASubmissionWithAReasonAndReviewsTheOneSentAgain() {
        val s = stage()
        val (tere, _, assignment) = course(s)
        val carla = redeemer(s.students[0].str("guardian_code"), "carla@example.pe", "+51911111111", "Carla")
        val luis = s.students[0].str("student_id")
        // carla hands in the work for Luis before tere opens the course.
        handIn(carla, assignment, luis)
        val scenario = openSchool(tere, "Tere Quispe")
        tapTop("3.º A")
        tapTop("Matemática · 0 mat. · 1 tarea(s)")
        see("• Ensayo ›")
        tapTop("• Ensayo ›")
        see("Entregas del aula (1)")
        tapTop("Devolver")
        // The reason typed here comes back as returned_reason.
        type("Por qué se devuelve (le llega al apoderado)", "Falta la conclusión")
        tapTop("Devolver con motivo")
        see("Entrega devuelta: la familia ya la ve en el feed.")
        val mine = http("GET", "/v1/assignments/$assignment/submissions", carla.accessToken).jsonObject.getValue("mine")
        assertEquals("devuelto" to "Falta la conclusión", mine.str("status") to mine.str("returned_reason"))
        // The work is handed in again while the assignment stays open.
        handIn(carla, assignment, luis)
        // Going back and reopening the assignment loads the new hand-in.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tapTop("• Ensayo ›")
        see("Entregado")
        tapTop("Revisar")
        tapTop("Marcar revisada")
        see("Revisado por Tere Quispe")
        // The status is read from the guardian's side, where "mine" is her submission.
        assertEquals("revisado", http("GET", "/v1/assignments/$assignment/submissions", carla.accessToken).jsonObject.getValue("mine").str("status"))
    }

    // ---- Committee fees and who they apply to ----

    @Test
    fun committeeCreatesAFeeAndLimitsItToOneStudent() {
        val s = stage()
        // Only the first committee member is needed.
        val (beto) = committee(s)
        openMoney(beto, "Beto Quispe")
        tapTop("Nueva cuota")
        type("Concepto", "Uniforme de danza")
        // 45 soles is saved as amount_minor 4500.
        type("Monto en soles", "45")
        tapTop("Crear cuota para todo el aula")
        see("Cuota creada. Ya se puede anotar abonos.")
        rule.onAllNodesWithText("Participantes")[0].scrolledTo().performClick()
        see("Luis Quispe")
        // The first "Marcar" is Luis's, the only student checked below.
        rule.onAllNodesWithText("Marcar")[0].scrolledTo().performClick()
        tapTop("Guardar 1 participante(s)")
        see("Participantes guardados.")
        val fee = http("GET", "/v1/classrooms/${s.classroomId}/fees", beto.accessToken).jsonArray[0]
        // Limiting the fee to chosen participants makes it selective.
        assertEquals(listOf("Uniforme de danza", "4500", "true"), listOf(fee.str("concept"), fee.str("amount_minor"), fee.str("selective")))
        assertEquals(listOf("Luis Quispe"), http("GET", "/v1/fees/${fee.str("id")}/participants", beto.accessToken)
            .jsonObject.getValue("participants").jsonArray.map { it.str("student_name") })
    }

    // ---- A cash payment, reviewed by one member and confirmed by another ----

    @Test
    fun cashPaymentIsRecordedReviewedAndConfirmedByASecondPerson() {
        val s = stage()
        val (beto, dora) = committee(s)
        var scenario = openMoney(beto, "Beto Quispe")
        tapTop("Registrar pago")
        tapTop("Luis Quispe · debe S/ 30.00")
        // The prefilled amount is replaced with 10.00, a partial payment of the S/ 30.00 owed.
        rule.onNodeWithText("Monto que entrega en soles").performTextReplacement("10.00")
        tapTop("Anotar abono en efectivo")
        see("Abono anotado. Confírmalo en \"Abonos por confirmar\".")
        // 10.00 soles is stored as 1000 minor units, paid in cash.
        assertEquals(listOf("1000", "cash"), payments(s, beto)[0].let { listOf(it.str("amount_minor"), it.str("method")) })
        tapTop("Revisar pago")
        see("Abono revisado. Confírmalo otra vez para marcarlo pagado.")
        tapTop("Confirmar pago")
        // The member who recorded the payment cannot give the final confirmation.
        see("La confirmación la hace otra persona del comité.")
        scenario.close()
        // dora, the second committee member, confirms it.
        scenario = openMoney(dora, "Dora Quispe")
        tapTop("Confirmar pago")
        see("Abono confirmado: quedó como pagado.")
        // 30.00 minus the 10.00 paid leaves 20.00 pending.
        see("Luis Quispe · S/ 20.00 pendiente")
        assertEquals("paid", payments(s, dora)[0].str("status"))
    }

    // ---- Declared payments confirmed, or rejected with a reason ----

    @Test
    fun declaredPaymentIsConfirmedAndAnotherRejectedWithAReason() {
        val s = stage()
        val (beto, _, fee) = committee(s)
        declare(s, fee, s.students[0], "gina@example.pe", "+51966666666")
        declare(s, fee, s.students[1], "gino@example.pe", "+51977777777")
        openMoney(beto, "Beto Quispe")
        // Both declared payments wait for review.
        see("Abonos por revisar y confirmar (2)")
        rule.onAllNodesWithText("Confirmar pago")[0].scrolledTo().performClick()
        see("Abono confirmado: quedó como pagado.")
        tapTop("Rechazar")
        type("Motivo del rechazo", "El voucher no se lee")
        tapTop("Rechazar abono")
        see("Abono rechazado.")
        // A reason that is missing or null reads as null.
        val decided = payments(s, beto).map { it.str("status") to it.jsonObject["reject_reason"]?.jsonPrimitive?.contentOrNull }
        assertEquals(setOf("paid" to null, "rejected" to "El voucher no se lee"), decided.toSet())
    }

    // ---- The waiting room of a live class: one student admitted, another left out ----

    @Test
    fun teacherAdmitsOneStudentWaitingForTheLiveClassAndLeavesAnotherOut() {
        val s = stage()
        val (tere, session) = liveClass(s)
        // Redeeming a student_code gives the account the student's place.
        val luis = redeemer(s.students[0].str("student_code"), "luis@example.pe", "+51944444444", "Luis")
        val rosa = redeemer(s.students[1].str("student_code"), "rosa@example.pe", "+51955555555", "Rosa")
        // A student who joins waits until the teacher decides.
        assertEquals("waiting", http("POST", "/v1/class-sessions/$session/join", luis.accessToken).str("status"))
        openSchool(tere, "Tere Quispe")
        tapTop("3.º A")
        tapTop("Matemática · 0 mat. · 1 tarea(s)")
        tapTop("Sala de espera")
        see("1 persona(s) esperando para entrar")
        tapTop("Admitir")
        see("Luis Quispe entró a la clase.")
        assertEquals("admitted", http("POST", "/v1/class-sessions/$session/join", luis.accessToken).str("status"))
        // rosa joined after the list was loaded, so "Actualizar" below fetches her.
        assertEquals("waiting", http("POST", "/v1/class-sessions/$session/join", rosa.accessToken).str("status"))
        tapTop("Actualizar")
        tapTop("Quedarse fuera")
        gone("Quedarse fuera")
        // A refused join comes back as an error body, which http reads from the error stream.
        val refused = http("POST", "/v1/class-sessions/$session/join", rosa.accessToken).jsonObject.getValue("error")
        assertEquals("CLASS_REJECTED", refused.str("code"))
    }

    // ---- Homework and the live class from the family's side: the classroom's courses reached from the school list ----

    @Test
    fun studentJoinsTheLiveClassOnceTheTeacherAdmitsThem() {
        val s = stage()
        val (tere, session) = liveClass(s)
        val luis = redeemer(s.students[0].str("student_code"), "luis@example.pe", "+51944444444", "Luis")
        // The live class needs the microphone and the camera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        openSchool(luis, "Luis Quispe")
        tapTop("3.º A")
        tapTop("Matemática · 0 mat. · 1 tarea(s)")
        tapTop("Entrar a la clase")
        see("Estás en la sala de espera")
        // The teacher admits the student through the API while the student's screen waits.
        http("POST", "/v1/class-sessions/$session/participants/${luis.user.id}/admit", tere.accessToken)
        see("No se graba · 1 en la clase", 40_000)
        // Read inside a transaction of the server's state.
        assertEquals("admitted", server.state.tx { server.state.schools.classSessions.getValue(session).participants.getValue(luis.user.id).state })
    }

    @Test
    fun guardianHandsInHomeworkForTheChildFromTheClassroomOnly() {
        val s = stage()
        // A second classroom, to check that the guardian sees only her child's one.
        http("POST", "/v1/schools/${s.schoolId}/classrooms", s.ana.accessToken, """{"level":"primaria","grade":3,"section":"B"}""")
        val (_, _, assignment) = course(s)
        val carla = redeemer(s.students[0].str("guardian_code"), "carla@example.pe", "+51911111111", "Carla")
        val scenario = openSchool(carla, "Carla Quispe")
        see("3.º A")
        assertEquals(0, rule.onAllNodesWithText("3.º B").fetchSemanticsNodes().size)
        tapTop("3.º A")
        tapTop("Matemática · 0 mat. · 1 tarea(s)")
        tapTop("• Ensayo ›")
        see("Entrega de Luis Quispe · 3.º A")
        tapTop("Subir la entrega")
        // A small PDF file is handed back as the picked document.
        pick(scenario, Uri.fromFile(File(app.cacheDir, "ensayo.pdf").apply { writeBytes("%PDF".toByteArray()) }))
        see("Entrega enviada. El profesor la revisa y aquí no se pone nota.")
        val mine = http("GET", "/v1/assignments/$assignment/submissions", carla.accessToken).jsonObject.getValue("mine")
        assertEquals("entregado" to "Luis Quispe", mine.str("status") to mine.str("student_name"))
    }

    // ---- The cash book, with a receipt photo, and an entry corrected ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cashBookEntryWithReceiptIsCorrectedByACounterEntry() {
        val s = stage()
        val (beto) = committee(s)
        val scenario = openMoney(beto, "Beto Quispe")
        tapTop("Nueva caja")
        tapTop("Salida")
        type("Monto en soles", "12.50")
        type("Concepto", "Papelotes")
        tapTop("Adjuntar comprobante")
        // A QR photo serves as the receipt image.
        pick(scenario, qrPhoto("BOLETA-001"))
        see("Comprobante adjunto")
        tapTop("Anotar en la caja")
        see("Movimiento anotado en la caja.")
        // The only entry is an expense of 12.50, so the balance is negative.
        see("Saldo: S/ -12.50 · Entró S/ 0.00 · Salió S/ 12.50")
        tapTop("Corregir")
        type("Motivo de la corrección", "Era de otra aula")
        tapTop("Anotar corrección en contra")
        see("Corrección anotada: el saldo ya la incluye.")
        val book = http("GET", "/v1/classrooms/${s.classroomId}/cash", beto.accessToken).jsonObject
        val entries = book.getValue("entries").jsonArray
        // The counter entry is an income of the same 12.50, which brings the balance back to zero.
        assertEquals("0", book.str("balance_minor"))
        assertEquals(listOf("income", "expense"), entries.map { it.str("kind") })
        // entries[1], the original expense, keeps its receipt link.
        assertEquals(true, entries[1].jsonObject["receipt_url"]?.jsonPrimitive?.contentOrNull != null)
    }

    // ---- A period close, closed by the second signature, then read-only, and its PDF ----

    @Test
    fun secondSignatureClosesThePeriodWhichThenRefusesEntriesAndOpensAsPdf() {
        val s = stage()
        val (beto, dora) = committee(s)
        // An income of 5000 minor units, which shows as S/ 50.00 in the PDF.
        http("POST", "/v1/classrooms/${s.classroomId}/cash", beto.accessToken, """{"kind":"income","amount_minor":5000,"concept":"Kermés"}""")
        var scenario = openMoney(beto, "Beto Quispe")
        tapTop("Cierre del periodo")
        tapTop("Proponer cierre")
        // The same label is tapped twice, once to open the proposal and once to send it.
        tapTop("Proponer cierre")
        see("Propuesta lista: ahora falta la segunda firma.")
        // The member who proposed the close has no second-signature button.
        rule.onAllNodesWithText("2da firma").assertCountEquals(0)
        scenario.close()
        scenario = openMoney(dora, "Dora Quispe")
        tapTop("Cierre del periodo")
        tapTop("2da firma")
        see("Listo: el periodo quedó cerrado con las dos firmas.")
        assertEquals("closed", http("GET", "/v1/classrooms/${s.classroomId}/cash/closes", dora.accessToken).jsonObject
            .getValue("closes").jsonArray.single().str("status"))
        tapTop("Ver detalle")
        tapTop("Ver el PDF del cierre")
        assertEquals("application/pdf", started(scenario).type)
        // ISO-8859-1 maps each byte to one character, so the raw PDF can be searched as text.
        val pdf = File(app.cacheDir, "shared-images").listFiles()!!.single { it.name.endsWith(".pdf") }.readText(Charsets.ISO_8859_1)
        assertEquals(true, pdf.startsWith("%PDF") && pdf.contains("(Ingresos: S/ 50.00)"))
        tapTop("Volver")
        tapTop("Cerrar")
        tapTop("Nueva caja")
        type("Monto en soles", "5")
        type("Concepto", "Rifa")
        tapTop("Anotar en la caja")
        // After the close, an entry dated in that period is refused.
        see("Ese día está en un periodo ya cerrado: la caja no acepta movimientos ahí.")
    }

    // ---- Payment reminders ----

    @Test
    fun reminderGoesToTheGroupAndTheDetailToOneFamily() {
        val s = stage()
        val (beto) = committee(s)
        openMoney(beto, "Beto Quispe")
        tapTop("Recordatorio")
        // Two students owe S/ 30.00 each.
        see("Pendiente del aula: S/ 60.00 en 2 alumno(s)")
        tapTop("Enviar recordatorio")
        see("Recordatorio enviado.")
        see("Al grupo del aula")
        tapTop("A una familia")
        see("Elige la familia que recibirá el detalle.")
        tapTop("Luis Quispe · pendiente S/ 30.00")
        tapTop("Enviar recordatorio")
        see("A una familia (chat directo)")
        val sent = http("GET", "/v1/classrooms/${s.classroomId}/reminders", beto.accessToken).jsonObject.getValue("reminders").jsonArray
        // Newest first: the family reminder, then the group one.
        assertEquals(listOf("individual", "group"), sent.map { it.str("scope") })
        assertEquals(s.students[0].str("student_id"), sent[0].str("target_student_id"))
    }
}
