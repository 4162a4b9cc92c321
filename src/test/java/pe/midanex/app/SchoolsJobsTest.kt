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
 * Issue 12: schools management (C1-C18) through MainActivity against the stand-in server, opened from the home tile
 * "Colegio", plus the branches it rests on. The QR attendance entry (C12) and the classroom menu's money, BAPE and
 * transfer dialogs (C17) are driven from this dialog by SchoolDialogsJobsTest (J1, J8-J10).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SchoolsJobsTest : JobsTest() {
    private val st get() = server.state

    /** Ana's draft school "Colegio Sol" with primaria classrooms named like "3A"; as the server returns it. */
    private fun school(ana: TokenPairDto, vararg rooms: String = arrayOf("3A")): SchoolDto = runBlocking {
        val school = api.schoolCreate(ana.accessToken, SchoolCreateBody("Colegio Sol", "20123456789"))
        rooms.forEach { api.schoolClassroomCreate(ana.accessToken, school.id, SchoolClassroomBody("primaria", it.take(1).toInt(), it.drop(1))) }
        api.schoolGet(ana.accessToken, school.id)
    }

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

    private fun redeem(t: TokenPairDto, code: String) = runBlocking { api.schoolRedeemCode(t.accessToken, code) }

    /** Starts the app signed in as [t] and opens the schools from the home tile. */
    private fun openSchools(t: TokenPairDto, name: String = "Ana Quispe", verified: Boolean = true): ActivityScenario<MainActivity> {
        acceptTerms(t)
        saveSession(t, name, verified = verified)
        val scenario = launch()
        see("Invitaciones", 30_000)
        tapTop("Colegio")
        return scenario
    }


    private fun fill(field: String, text: String) {
        see(field)
        rule.onAllNodesWithText(field).onLast().scrolledTo().performTextInput(text)
    }

    /** Opens classroom [name] of the open school and, with [action], picks it in the classroom's menu. */
    private fun classroom(name: String, action: String? = null) {
        tapTop(name)
        if (action == null) return
        see("Cursos · $name")
        rule.onNodeWithContentDescription("Acciones de $name").performClick()
        tapTop(action)
    }

    /** Answers the picker the app started with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        rule.waitForIdle()
        scenario.onActivity {
            var started: Intent?
            do started = shadowOf(it).nextStartedActivityForResult?.intent
            while (started?.action == "android.content.pm.action.REQUEST_PERMISSIONS")
            shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /** Ana's school with course Matemática (hers) in 3.º A, opened on the course. */
    private fun course(): Pair<ActivityScenario<MainActivity>, String> {
        val ana = seedUser()
        val id = runBlocking { api.schoolCourseCreate(ana.accessToken, school(ana).classrooms.single().id, "Matemática").id }
        val scenario = openSchools(ana)
        tapTop("Colegio Sol")
        classroom("3.º A")
        tapTop("Matemática · 0 mat. · 0 tarea(s)")
        return scenario to id
    }

    // ---- C1: my schools, children and groups ----

    @Test
    fun listShowsMySchoolsMyChildrenAndMyGroups() {
        val ana = seedUser()
        val school = school(ana)
        redeem(ana, enroll(school.classrooms.single().id))
        runBlocking { api.schoolGroupsSync(ana.accessToken, school.id) }
        openSchools(ana)
        see("Mis hijos")
        see("Luis Quispe")
        see("3.º A · Colegio Sol")
        see("Aula 3.º A · primaria")
        see("APAFA Colegio Sol")
        see("RUC 20123456789 · borrador · 1 aula")
        see("Mis cuotas y pagos")
    }

    // ---- C2: redeem an invitation code ----

    // ---- C3: register a school (an 11-digit RUC) ----

    @Test
    fun registeringASchoolWithAnUnverifiedPhoneAsksToVerifyItFirst() {
        val ana = seedUser(verified = false)
        openSchools(ana, verified = false)
        tapTop("Registrar mi colegio")
        see("Para registrar un colegio primero verifica tu celular.")
        tapTop("Verificar")
        see("Tu número de celular aún no está verificado:")
        st.tx { assertTrue(st.schools.schools.isEmpty()) }
    }

    // ---- C4, C5: a school's detail; submit it for review ----

    @Test
    fun rejectedSchoolShowsItsReasonAndIsSentForReviewAgain() {
        val ana = seedUser()
        val school = school(ana, "3A")
        runBlocking { api.schoolClassroomCreate(ana.accessToken, school.id, SchoolClassroomBody("secundaria", 1, "B")) }
        runBlocking { api.schoolSubmit(ana.accessToken, school.id) }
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
        st.tx { assertEquals("pending" to null, st.schools.schools.values.single().let { it.status to it.rejectReason }) }
    }

    // ---- C6: classrooms in bulk ----

    @Test
    fun classroomsAreAddedInBulkOneForEachGradeAndSection() {
        val ana = seedUser()
        school(ana, *emptyArray())
        openSchools(ana)
        tapTop("Colegio Sol")
        tapTop("Agregar aulas")
        tapTop("Secundaria")
        tapTop("1.º")
        tapTop("2.º")
        tapTop("A")
        tapTop("B")
        tapTop("Agregar 4 aulas")
        see("4 aulas creadas.")
        see("2.º B")
        st.tx {
            assertEquals(listOf("1.º A", "1.º B", "2.º A", "2.º B"),
                st.schools.classrooms.values.filter { it.level == "secundaria" }.map { it.name }.sorted())
        }
    }

    // ---- C7, C8: a classroom with students is archived, and comes back ----

    @Test
    fun classroomWithStudentsIsArchivedInsteadOfRemovedAndReactivated() {
        val ana = seedUser()
        enroll(school(ana).classrooms.single().id)
        openSchools(ana)
        tapTop("Colegio Sol")
        classroom("3.º A", "Quitar esta aula")
        tapTop("Sí, quitar 3.º A")
        see("3.º A quedó archivada: su asistencia y su historial se conservan.")
        see("1 aula archivada")
        st.tx { assertEquals("archived", st.schools.classrooms.values.single().status) }
        tapTop("Volver al listado")
        see("3.º A volvió al listado.")
        st.tx { assertEquals("active", st.schools.classrooms.values.single().status) }
    }

    // ---- C9: school group chats ----

    @Test
    fun schoolGroupsArePreparedRefreshedAndOpenInTheChatsTab() {
        val ana = seedUser()
        val school = school(ana)
        val gabi = seedUser(email = "gabi@example.pe", phone = "+51911111111", firstName = "Gabi")
        redeem(gabi, enroll(school.classrooms.single().id))
        openSchools(ana)
        tapTop("Colegio Sol")
        tapTop("Preparar grupos del aula")
        see("Se crearon 2 grupos del colegio.")
        tapTop("Actualizar integrantes")
        see("Los grupos ya existían; se actualizaron los integrantes.")
        st.tx {
            val group = st.schools.groups.values.single { it.kind == "classroom" }
            assertEquals(setOf(ana.user.id, gabi.user.id), st.chat.conversations.getValue(group.conversationId).members.keys)
        }
        rule.onAllNodesWithText("Aula 3.º A · primaria").onLast().performClick()
        see("Escribe un mensaje")
    }

    // ---- C10: one course in several classrooms ----

    // ---- C11: entry schedule ----

    // ---- C13: classroom courses and the course chat ----

    // ---- C14: materials ----

    // ---- C15: assignments ----

    // ---- C16: live class ----

    @Test
    fun liveClassOpensWithItsWaitingRoomCallAndAttendanceThenCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val (_, id) = course()
        tapTop("Abrir clase")
        see("Clase abierta. Admite a los alumnos desde la sala de espera.")
        see("Clase abierta por Ana Quispe · 0 presentes")
        tapTop("Sala de espera")
        see("Nadie está esperando.")
        rule.onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        tapTop("Entrar a la clase")
        see("Clase en línea · Matemática")
        tapTop("Salir de la clase")
        tapTop("Ver asistencia")
        see("• Ana Quispe · profesor · 0 min")
        tapTop("Cerrar clase")
        see("Clase cerrada. La asistencia de la sesión quedó guardada.")
        see("Asistencia (clase cerrada)")
        st.tx { assertEquals("ended", st.schools.classSessions.values.single { it.courseId == id }.status) }
    }

    // ---- C18: a guardian's fees ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun guardianDeclaresAFeePaymentWithAVoucherPhoto() {
        val ana = seedUser()
        val classroom = school(ana).classrooms.single().id
        redeem(ana, enroll(classroom))
        runBlocking { api.classroomFeeCreate(ana.accessToken, classroom, "Cuota de paseo", "activity", 3000, null, emptyList()) }
        val scenario = openSchools(ana)
        tapTop("Mis cuotas y pagos")
        see("• Cuota de paseo · S/ 30.00 · por pagar")
        tapTop("Ya pagué")
        tapTop("BCP")
        see("• BCP")
        tapTop("Subir foto del voucher")
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        pick(scenario, file("voucher.jpg", photo.toByteArray()))
        see("Pago enviado: Cuota de paseo quedó en revisión. El colegio lo confirma.")
        see("• Cuota de paseo · S/ 30.00 · en revisión")
        st.tx {
            val payment = st.schools.payments.values.single()
            assertEquals(listOf("bcp", "in_review", 3000), listOf(payment.method, payment.status, payment.amountMinor))
            assertTrue(st.media.getValue(payment.voucherKey!!).contentType.startsWith("image/"))
            assertNull(payment.decidedBy)
        }
    }
}
