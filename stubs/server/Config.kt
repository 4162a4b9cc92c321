// Stand-in for the app's backend API (the real server is not available here): remote app config
// (GET /v1/app-config) and the Peruvian geo lists (GET /v1/geo/...), read from geo.json at start.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File

@Serializable
data class GeoItemOut(val id: String, val name: String)

@Serializable
data class GeoProvince(val id: String, val name: String, val districts: List<GeoItemOut> = emptyList())

@Serializable
data class GeoDepartment(val id: String, val name: String, val provinces: List<GeoProvince> = emptyList())

@Serializable
data class GeoData(val departments: List<GeoDepartment>)

@Serializable
data class AccessFlagOut(val id: String, val enabled: Boolean, val destination: String? = null)

@Serializable
data class AppConfigOut(
    val version: Int,
    @SerialName("min_app_version") val minAppVersion: String,
    val accesses: List<AccessFlagOut>,
    @SerialName("minors_enabled") val minorsEnabled: Boolean,
    @SerialName("schools_enabled") val schoolsEnabled: Boolean,
)

/** The access tiles the app knows (ShellScreen DefaultAccesses) plus "quiz". */
private val knownAccesses = listOf("proyectos", "juntas", "colegio", "negocios", "comidas", "maki_express", "chess", "quiz")

/**
 * Reads the geo data: -Dmaki.stub.geoFile, else the classpath resource /geo.json, else
 * stubs/server/geo.json under the working directory.
 */
fun loadGeo(): GeoData {
    val text = System.getProperty("maki.stub.geoFile")?.let { File(it).readText() }
        ?: StandInState::class.java.getResourceAsStream("/geo.json")?.use { it.readBytes().decodeToString() }
        ?: File("stubs/server/geo.json").takeIf { it.isFile }?.readText()
        ?: error("geo.json not found: set -Dmaki.stub.geoFile or put stubs/server/geo.json on the class path")
    return StandInJson.decodeFromString(GeoData.serializer(), text)
}

fun Route.configRoutes(state: StandInState) {

    get("/v1/app-config") {
        val enabled = System.getProperty("maki.stub.accesses")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: knownAccesses.filter { it != "quiz" }
        val ids = (knownAccesses + enabled).distinct()
        call.respond(AppConfigOut(
            version = 1,
            minAppVersion = System.getProperty("maki.stub.minAppVersion")?.trim() ?: "0.1.0",
            accesses = ids.map { AccessFlagOut(it, it in enabled) },
            minorsEnabled = true,
            schoolsEnabled = propBool("maki.stub.schoolsEnabled", true),
        ))
    }

    get("/v1/geo/departments") {
        call.respond(state.geo.departments.map { GeoItemOut(it.id, it.name) })
    }

    get("/v1/geo/provinces") {
        val id = call.request.queryParameters["department_id"]
            ?: badRequest("MISSING_DEPARTMENT", "Falta department_id.")
        val department = state.geo.departments.firstOrNull { it.id == id }
            ?: fail(HttpStatusCode.NotFound, "DEPARTMENT_NOT_FOUND", "No existe ese departamento.")
        call.respond(department.provinces.map { GeoItemOut(it.id, it.name) })
    }

    get("/v1/geo/districts") {
        val id = call.request.queryParameters["province_id"]
            ?: badRequest("MISSING_PROVINCE", "Falta province_id.")
        val province = state.geo.departments.flatMap { it.provinces }.firstOrNull { it.id == id }
            ?: fail(HttpStatusCode.NotFound, "PROVINCE_NOT_FOUND", "No existe esa provincia.")
        call.respond(province.districts)
    }
}
