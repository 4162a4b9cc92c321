package pe.midanex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.HttpURLConnection
import java.net.URL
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

    private fun openSchool(t: TokenPairDto) {
        launchSignedIn(t)
        tap("Colegio")
        see("Colegio Sol")
        tap("Colegio Sol")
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
}
