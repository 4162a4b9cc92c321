/*
 * Runs the schools feature end to end under Robolectric, as a user would drive it. Each test first
 * builds its data on the test server, either through `api` calls or raw POSTs to `/backoffice`
 * routes. It then launches `MainActivity` signed in, taps and types into Compose nodes found by
 * their visible text, and finally reads the server's state inside `st.tx` to check what was
 * stored. The helpers chain together: `school` and `enroll`/`redeem` create the data,
 * `openSchools` signs in and opens the schools tile, and `course()` combines them to land on one
 * course's screen. All seeding happens before `openSchools` launches the activity.
 */
package pe.midanex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pe.midanex.app.data.SchoolClassroomBody
import pe.midanex.app.data.SchoolCreateBody
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.TokenPairDto

/**
 * Schools management through MainActivity against the stand-in server, opened from the home tile "Colegio", plus
 * the branches it rests on. The QR attendance entry and the classroom menu's money, BAPE and transfer dialogs are
 * driven from this dialog by SchoolDialogsJobsTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp") // README: why 320 dp
class SchoolsJobsTest : JobsTest() {
    /**
     * A getter rather than a stored value, so each use reads `server.state` at that moment instead
     * of a copy taken when the test object was built.
     */
    private val st get() = server.state

    /** Ana's draft school "Colegio Sol" with primaria classrooms named like "3A"; as the server returns it. */
    private fun school(ana: TokenPairDto, vararg rooms: String = arrayOf("3A")): SchoolDto = runBlocking {
        // The school is created as a draft owned by the caller, with the fixed name and RUC that
        // the tests' expected texts repeat.
        val school = api.schoolCreate(ana.accessToken, SchoolCreateBody("Colegio Sol", "20123456789"))
        // Each room string is split into a grade, taken from its first character, and a section,
        // taken from the rest. For example "3A" becomes grade 3, section "A", shown as "3.º A".
        // Passing an empty array leaves the school with no classrooms.
        rooms.forEach { api.schoolClassroomCreate(ana.accessToken, school.id, SchoolClassroomBody("primaria", it.take(1).toInt(), it.drop(1))) }
        // Reads the school back after the classroom calls, so the returned `SchoolDto` carries the
        // classrooms just added; callers use `classrooms.single()` on it.
        api.schoolGet(ana.accessToken, school.id)
    }

    /**
     * Posts raw JSON to a back-office path with no Authorization header and parses the reply as an
     * object. `getInputStream` throws an `IOException` on an error status, so a refused request
     * fails the test here.
     */
    private fun backoffice(path: String, body: String): JsonObject {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return Json.parseToJsonElement(c.inputStream.reader().readText()).jsonObject
    }

    /** Enrolls [name] in [classroomId] and returns the guardian's invitation code. */
    private fun enroll(classroomId: String, name: String = "Luis Quispe") =
        backoffice("/backoffice/classrooms/$classroomId/students", """{"name":"$name"}""").getValue("guardian_code").jsonPrimitive.content

    /**
     * Links `t`'s account as guardian of the student behind `code`, the value `enroll` returned.
     */
    private fun redeem(t: TokenPairDto, code: String) = runBlocking { api.schoolRedeemCode(t.accessToken, code) }

    /** Starts the app signed in as [t] and opens the schools from the home tile. */
    private fun openSchools(t: TokenPairDto, name: String = "Ana Quispe", verified: Boolean = true): ActivityScenario<MainActivity> {
        // Terms are accepted before launch so the consent card, which has its own buttons, does
        // not cover the home screen.
        acceptTerms(t)
        // The saved session makes the launch start signed in. `verified` controls whether the
        // phone counts as verified.
        saveSession(t, name, verified = verified)
        val scenario = launch()
        // Waits up to 30 s for the home screen's "Invitaciones" text, as proof the shell has
        // loaded, before tapping the tile.
        see("Invitaciones", 30_000)
        tapTop("Colegio")
        return scenario
    }


    /** Waits for [field] and types [text] into the last node with it (a dialog's field over the screen's). */
    private fun fillLast(field: String, text: String) {
        // Waits first, because the dialog may still be composing when this is called.
        see(field)
        // `performTextInput` appends to what the field already holds, so a second call on the same
        // field extends the text.
        rule.onAllNodesWithText(field).onLast().scrolledTo().performTextInput(text)
    }

    /** Opens classroom [name] of the open school and, with [action], picks it in the classroom's menu. */
    private fun classroom(name: String, action: String? = null) {
        // Without an action, this only opens the classroom.
        tapTop(name)
        if (action == null) return
        // The classroom screen's title must show before its actions button can be found.
        see("Cursos · $name")
        rule.onNodeWithContentDescription("Acciones de $name").performClick()
        tapTop(action)
    }

    /** Answers the picker the app started with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        // Lets the app finish starting the picker before its intent is looked for.
        rule.waitForIdle()
        scenario.onActivity {
            // Permission requests are recorded as activities started for a result with the
            // `REQUEST_PERMISSIONS` action. The loop skips them and answers the first other
            // started intent.
            var started: Intent?
            do started = shadowOf(it).nextStartedActivityForResult?.intent
            while (started?.action == "android.content.pm.action.REQUEST_PERMISSIONS")
            // Replies as if the user chose `uri` in the picker.
            shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Writes the bytes to a file in the app's cache directory and returns a `file:` Uri that the
     * app can read.
     */
    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /** Ana's school with course Matemática (hers) in 3.º A, opened on the course. */
    private fun course(): Pair<ActivityScenario<MainActivity>, String> {
        // The course is created through the API before launch, so the classroom already lists it
        // when opened.
        val ana = seedUser()
        val id = runBlocking { api.schoolCourseCreate(ana.accessToken, school(ana).classrooms.single().id, "Matemática").id }
        val scenario = openSchools(ana)
        tapTop("Colegio Sol")
        classroom("3.º A")
        // A new course has no materials and no assignments, so its row reads "0 mat. · 0
        // tarea(s)".
        tapTop("Matemática · 0 mat. · 0 tarea(s)")
        // The scenario is returned for `pick`, and the course id for filtering server state by
        // course.
        return scenario to id
    }

    // ---- My schools, children and groups ----

    @Test
    fun listShowsMySchoolsMyChildrenAndMyGroups() {
        val ana = seedUser()
        val school = school(ana)
        // Enrolling the student and redeeming the code makes the school's owner also the guardian,
        // so both the "Mis hijos" and "Mis colegios" parts show.
        redeem(ana, enroll(school.classrooms.single().id))
        // Syncing groups before launch gives the list its classroom group and its APAFA group
        // entries.
        runBlocking { api.schoolGroupsSync(ana.accessToken, school.id) }
        openSchools(ana)
        see("Mis hijos")
        see("Luis Quispe")
        see("3.º A · Colegio Sol")
        see("Aula 3.º A · primaria")
        see("APAFA Colegio Sol")
        // The subtitle combines the RUC, the status ("borrador", because the school was never
        // submitted) and the classroom count.
        see("RUC 20123456789 · borrador · 1 aula")
        see("Mis cuotas y pagos")
    }

    // ---- Redeem an invitation code ----

    // ---- Register a school (an 11-digit RUC) ----

    @Test
    fun registeringASchoolWithAnUnverifiedPhoneAsksToVerifyItFirst() {
        val ana = seedUser(verified = false)
        openSchools(ana, verified = false)
        tapTop("Registrar mi colegio")
        // The app stops before showing the form and points to phone verification instead.
        see("Para registrar un colegio primero verifica tu celular.")
        tapTop("Verificar")
        see("Tu número de celular aún no está verificado:")
        // Nothing was created while verification was pending.
        st.tx { assertTrue(st.schools.schools.isEmpty()) }
    }

    // ---- A school's detail; submit it for review ----

    @Test
    fun rejectedSchoolShowsItsReasonAndIsSentForReviewAgain() {
        val ana = seedUser()
        val school = school(ana, "3A")
        // A secundaria classroom is added next to the primaria "3A", so the detail screen shows
        // both level headings.
        runBlocking { api.schoolClassroomCreate(ana.accessToken, school.id, SchoolClassroomBody("secundaria", 1, "B")) }
        runBlocking { api.schoolSubmit(ana.accessToken, school.id) }
        // The back office turns the school down with a reason, which the detail screen must show.
        backoffice("/backoffice/schools/${school.id}/review", """{"approve":false,"reason":"El RUC no es de un colegio"}""")
        openSchools(ana)
        tapTop("Colegio Sol")
        see("rechazado")
        see("Motivo del rechazo: El RUC no es de un colegio")
        see("Primaria")
        see("Secundaria")
        see("1.º B")
        tapTop("Enviar a revisión")
        see("Enviado a revisión. Te avisamos cuando el colegio quede activo.")
        see("en revisión")
        // Sending the school again moves it to "pending" and clears the stored rejection reason.
        st.tx { assertEquals("pending" to null, st.schools.schools.values.single().let { it.status to it.rejectReason }) }
    }

    // ---- Classrooms in bulk ----

    @Test
    fun classroomsAreAddedInBulkOneForEachGradeAndSection() {
        val ana = seedUser()
        // An empty array gives a school with no classrooms, so every secundaria classroom checked
        // below comes from the bulk dialog.
        school(ana, *emptyArray())
        openSchools(ana)
        tapTop("Colegio Sol")
        tapTop("Agregar aulas")
        tapTop("Secundaria")
        tapTop("1.º")
        tapTop("2.º")
        tapTop("A")
        tapTop("B")
        // Two grades times two sections gives 2 × 2 = 4 classrooms, and the button label counts
        // them.
        tapTop("Agregar 4 aulas")
        see("4 aulas creadas.")
        see("2.º B")
        st.tx {
            assertEquals(listOf("1.º A", "1.º B", "2.º A", "2.º B"),
                st.schools.classrooms.values.filter { it.level == "secundaria" }.map { it.name }.sorted())
        }
    }

    // ---- A classroom with students is archived, and comes back ----

    @Test
    fun classroomWithStudentsIsArchivedInsteadOfRemovedAndReactivated() {
        val ana = seedUser()
        // Enrolling a student is what makes removal archive the classroom instead of deleting it.
        enroll(school(ana).classrooms.single().id)
        openSchools(ana)
        tapTop("Colegio Sol")
        classroom("3.º A", "Quitar esta aula")
        tapTop("Sí, quitar 3.º A")
        see("3.º A quedó archivada: su asistencia y su historial se conservan.")
        see("1 aula archivada")
        // The classroom row still exists, with status "archived".
        st.tx { assertEquals("archived", st.schools.classrooms.values.single().status) }
        tapTop("Volver al listado")
        see("3.º A volvió al listado.")
        // Bringing the classroom back sets its status to "active" again.
        st.tx { assertEquals("active", st.schools.classrooms.values.single().status) }
    }

    // ---- School group chats ----

    @Test
    fun schoolGroupsArePreparedRefreshedAndOpenInTheChatsTab() {
        val ana = seedUser()
        val school = school(ana)
        val gabi = seedUser(email = "gabi@example.pe", phone = "+51911111111", firstName = "Gabi")
        // A second user becomes guardian through a redeemed code, so the classroom group has a
        // member besides the owner.
        redeem(gabi, enroll(school.classrooms.single().id))
        openSchools(ana)
        tapTop("Colegio Sol")
        tapTop("Preparar grupos del aula")
        see("Se crearon 2 grupos del colegio.")
        tapTop("Actualizar integrantes")
        // A second run over existing groups updates their members instead of creating new ones.
        see("Los grupos ya existían; se actualizaron los integrantes.")
        st.tx {
            val group = st.schools.groups.values.single { it.kind == "classroom" }
            // The classroom group's conversation holds exactly the owner and the guardian.
            assertEquals(setOf(ana.user.id, gabi.user.id), st.chat.conversations.getValue(group.conversationId).members.keys)
        }
        // `onLast` picks the last node with this label, since the same text is matched more than
        // once on screen.
        rule.onAllNodesWithText("Aula 3.º A · primaria").onLast().performClick()
        see("Escribe un mensaje")
    }

    // ---- One course in several classrooms ----

    // ---- Entry schedule ----

    // ---- Classroom courses and the course chat ----

    // ---- Materials ----

    // ---- Assignments ----

    // ---- Live class ----

    @Test
    fun liveClassOpensWithItsWaitingRoomCallAndAttendanceThenCloses() {
        // Microphone and camera are granted up front, so entering the call raises no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val (_, id) = course()
        tapTop("Abrir clase")
        see("Clase abierta. Admite a los alumnos desde la sala de espera.")
        see("Clase abierta por Ana Quispe · 0 presentes")
        tapTop("Sala de espera")
        see("Nadie está esperando.")
        // `onLast` closes the topmost "Cerrar", which belongs to the waiting-room dialog.
        rule.onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        tapTop("Entrar a la clase")
        see("Clase en línea · Matemática")
        tapTop("Salir de la clase")
        tapTop("Ver asistencia")
        // The attendance list holds only the teacher, with 0 minutes, since no student was
        // admitted.
        see("• Ana Quispe · profesor · 0 min")
        tapTop("Cerrar clase")
        see("Clase cerrada. La asistencia de la sesión quedó guardada.")
        see("Asistencia (clase cerrada)")
        // The session of this course is stored as "ended" after it is closed.
        st.tx { assertEquals("ended", st.schools.classSessions.values.single { it.courseId == id }.status) }
    }

    // ---- A guardian's fees ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun guardianDeclaresAFeePaymentWithAVoucherPhoto() {
        val ana = seedUser()
        val classroom = school(ana).classrooms.single().id
        // The owner becomes the student's guardian, so the fee shows under "Mis cuotas y pagos".
        redeem(ana, enroll(classroom))
        // The amount is in minor units: 3000 is shown as "S/ 30.00" (3000 / 100).
        runBlocking { api.classroomFeeCreate(ana.accessToken, classroom, "Cuota de paseo", "activity", 3000, null, emptyList()) }
        val scenario = openSchools(ana)
        tapTop("Mis cuotas y pagos")
        see("• Cuota de paseo · S/ 30.00 · por pagar")
        tapTop("Ya pagué")
        tapTop("BCP")
        see("• BCP")
        tapTop("Subir foto del voucher")
        // Encodes a blank 64×48 RGB image as JPEG in memory to stand as the voucher photo.
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        pick(scenario, file("voucher.jpg", photo.toByteArray()))
        see("Pago enviado: Cuota de paseo quedó en revisión. El colegio lo confirma.")
        see("• Cuota de paseo · S/ 30.00 · en revisión")
        st.tx {
            val payment = st.schools.payments.values.single()
            // The method is stored in lower case, the status is "in_review", and the amount is
            // copied from the fee (3000).
            assertEquals(listOf("bcp", "in_review", 3000), listOf(payment.method, payment.status, payment.amountMinor))
            // The uploaded voucher is stored as media with an image content type.
            assertTrue(st.media.getValue(payment.voucherKey!!).contentType.startsWith("image/"))
            // No one has decided on the payment yet.
            assertNull(payment.decidedBy)
        }
    }

    @Test
    fun registeringASchoolRefusesARucShortOfElevenDigitsThenCreatesItWithItsAddress() {
        val ana = seedUser()
        openSchools(ana)
        tapTop("Registrar mi colegio")
        fillLast("Nombre del colegio", "Colegio Sol")
        // Nine digits are typed, so the button reads "Faltan 2 dígitos" (11 − 9 = 2) and creates
        // nothing.
        fillLast("RUC (11 dígitos)", "201234567")
        tapTop("Faltan 2 dígitos del RUC")
        see("El RUC tiene 11 dígitos; te faltan 2")
        st.tx { assertTrue(st.schools.schools.isEmpty()) }
        // Appends "89" to the nine digits already typed, which completes the 11-digit RUC.
        fillLast("RUC (11 dígitos)", "89")
        fillLast("Dirección", "Av. Sol 123")
        fillLast("Departamento", "Lima")
        fillLast("Provincia", "Lima")
        fillLast("Distrito", "Miraflores")
        tapTop("Registrar colegio")
        see("Colegio creado. Agrega sus aulas y envíalo a revisión.")
        see("borrador")
        st.tx {
            val school = st.schools.schools.values.single()
            assertEquals(listOf("20123456789", "Av. Sol 123", "Lima", "Miraflores"), listOf(school.ruc, school.address, school.department, school.district))
            // The creator is stored as the school's single member with role "owner".
            assertEquals(ana.user.id, school.members.single { it.role == "owner" }.userId)
        }
    }

    @Test
    fun entryScheduleIsSavedFromTheSchoolDetail() {
        val ana = seedUser()
        school(ana)
        openSchools(ana)
        tapTop("Colegio Sol")
        tapTop("Horario de entrada")
        fillLast("Hora de entrada", "07:30")
        fillLast("Tarde a partir de", "08:00")
        fillLast("Hora de salida", "13:00")
        // The button counts the classrooms that get the schedule; `school(ana)` made just one.
        tapTop("Guardar horario en 1 aula")
        see("Horario guardado en 1 aula(s): entrada 07:30, tarde desde 08:00.")
    }

    @Test
    fun courseIsCreatedInAClassroomAndItsChatOpensInTheChatsTab() {
        val ana = seedUser()
        school(ana)
        openSchools(ana)
        tapTop("Colegio Sol")
        classroom("3.º A")
        see("Este aula todavía no tiene cursos.")
        tapTop("Nuevo curso")
        fillLast("Nombre del curso", "Matemática")
        tapTop("Crear curso")
        see("Curso creado con su grupo de chat.")
        // The new course's chat conversation id is read from server state.
        val conversation = st.tx { st.schools.courses.values.single().conversationId!! }
        // With no guardians or other teachers, the creator is the chat's only member.
        st.tx { assertEquals(setOf(ana.user.id), st.chat.conversations.getValue(conversation).members.keys) }
        tapTop("Matemática · 0 mat. · 0 tarea(s)")
        tapTop("Abrir conversación")
        see("Escribe un mensaje")
        see("Matemática · 3.º A")
    }

    @Test
    fun guardianRedeemsAnInvitationCodeAndTheChildJoinsMyChildren() {
        // The student is enrolled in a school owned by a different account than the one that
        // redeems the code.
        val code = enroll(school(seedUser()).classrooms.single().id)
        val gabi = seedUser(email = "gabi@example.pe", phone = "+51911111111", firstName = "Gabi")
        openSchools(gabi, "Gabi Quispe")
        tapTop("Tengo un código de invitación")
        fillLast("Código", code)
        tapTop("Canjear código")
        see("Luis Quispe se agregó a Mis hijos (3.º A · Colegio Sol)")
        see("Mis hijos")
        // Redeeming adds the redeemer as the student's only guardian.
        st.tx { assertEquals(setOf(gabi.user.id), st.schools.students.values.single().guardianIds) }
    }

    @Test
    fun assignmentIsCreatedDueAtTheEndOfTheDayInLimaAndOpensItsSubmissions() {
        val (_, id) = course()
        tapTop("Nueva tarea")
        fillLast("Título de la tarea", "Lectura 1")
        // The due date is typed as a plain day in AAAA-MM-DD form.
        fillLast("Fecha de entrega (AAAA-MM-DD)", "2026-12-05")
        tapTop("Crear tarea")
        see("Tarea creada.")
        tapTop("• Lectura 1 · vence 2026-12-05 ›")
        see("Entrega · Lectura 1")
        // The stored due time is 23:59 that day in Lima (UTC−5), which is 04:59 UTC on the next
        // day.
        st.tx { assertEquals("2026-12-06T04:59:00Z", st.schools.assignments.values.single { it.courseId == id }.dueAt) }
    }

    @Test
    fun oneCourseIsCreatedInSeveralClassroomsEachWithItsChat() {
        val ana = seedUser()
        // Two classrooms are made, so the dialog offers the course in both and its button counts
        // 2.
        school(ana, "3A", "4A")
        openSchools(ana)
        tapTop("Colegio Sol")
        tapTop("Curso en varias aulas")
        fillLast("Nombre del curso", "Inglés")
        tapTop("Crear Inglés en 2 aulas")
        see("Inglés creado en 2 aula(s) con su chat.")
        st.tx {
            val courses = st.schools.courses.values
            assertEquals(listOf("3.º A", "4.º A"), courses.map { st.schools.classrooms.getValue(it.classroomId).name }.sorted())
            // Each course has the same name and its own chat conversation.
            assertTrue(courses.all { it.name == "Inglés" && it.conversationId in st.chat.conversations })
        }
    }

    @Test
    fun courseMaterialsTakeALinkAndAnUploadedFile() {
        val (scenario, id) = course()
        tapTop("Agregar enlace")
        fillLast("Título", "Guía")
        fillLast("Enlace (https://…)", "https://ejemplo.pe/guia")
        // The first tap opened the dialog; this one is the dialog's confirm button with the same
        // label.
        tapTop("Agregar enlace")
        see("Enlace agregado.")
        see("• Guía (link)")
        tapTop("Subir archivo")
        // The uploaded bytes are the PDF header text, checked byte for byte below.
        pick(scenario, file("ficha.pdf", "%PDF-1.4".toByteArray()))
        see("Material subido.")
        st.tx {
            // The course's first two materials are taken as the link and the upload, in that
            // order.
            val (link, upload) = st.schools.materials.values.filter { it.courseId == id }
            assertEquals("https://ejemplo.pe/guia", link.url)
            assertEquals("%PDF-1.4", String(st.media.getValue(upload.mediaKey!!).bytes!!))
        }
    }
}
