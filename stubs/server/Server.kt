// Stand-in for the app's backend API (the real server is not available here): core of the server.
// A small working ktor-server (CIO) with in-memory state. Start it in-process with
// startStandInServer(), or from the command line through main() (port from -Dmaki.stub.port, default 8787).
//
// System properties (read when used, so a test can change them while the server runs):
//   maki.stub.port              main(): port to listen on (default 8787)
//   maki.stub.host              main(): host to bind (default 127.0.0.1)
//   maki.stub.accessTtlSeconds  lifetime of new access tokens (default 900)
//   maki.stub.refreshTtlSeconds lifetime of new refresh tokens (default 2592000 = 30 days)
//   maki.stub.googleEnabled     "false" makes POST /v1/auth/google answer 503 GOOGLE_NOT_CONFIGURED
//   maki.stub.consentVersion    current legal consent version (default "2025-01")
//   maki.stub.minAppVersion     min_app_version in GET /v1/app-config (default "0.1.0")
//   maki.stub.accesses          comma list of enabled access ids in GET /v1/app-config
//   maki.stub.schoolsEnabled    schools_enabled in GET /v1/app-config (default true)
//   maki.stub.geoFile           path of the geo data file (default: classpath /geo.json, else stubs/server/geo.json)
//
// Errors are always { "error": { "code": ..., "message": ... } } with a Spanish message. A missing,
// unknown or expired access token answers 401 with code UNAUTHORIZED (the app refreshes only on that code).
package pe.midanex.stubs.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Handle on a running stand-in server. */
class StandInServer internal constructor(
    private val server: EmbeddedServer<*, *>,
    /** "http://127.0.0.1:<actualPort>" */
    val baseUrl: String,
) {
    fun stop() = server.stop(100, 2_000)
}

/** Starts the stand-in server; port 0 picks a free port (see [StandInServer.baseUrl]). */
fun startStandInServer(port: Int = 0, host: String = "127.0.0.1"): StandInServer {
    val state = StandInState(loadGeo())
    val server = embeddedServer(CIO, port = port, host = host) { standInModule(state) }
    server.start(wait = false)
    val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
    val urlHost = if (host == "0.0.0.0") "127.0.0.1" else host
    return StandInServer(server, "http://$urlHost:$actualPort")
}

fun main(args: Array<String>) {
    val port = System.getProperty("maki.stub.port")?.toIntOrNull() ?: 8787
    val host = System.getProperty("maki.stub.host") ?: "127.0.0.1"
    val server = startStandInServer(port, host)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stand-in API server listening on ${server.baseUrl}")
    Thread.currentThread().join()
}

/** Installs the plugins and every area's routes. Areas add their `Route.xxxRoutes(state)` call here. */
fun Application.standInModule(state: StandInState) {
    install(ContentNegotiation) { json(StandInJson) }
    install(WebSockets)
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            proceed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            context.respond(e.status, ErrorBody(ErrorDetail(e.code, e.message)))
        } catch (e: BadRequestException) {
            context.respond(HttpStatusCode.BadRequest, ErrorBody(ErrorDetail("BAD_REQUEST", "Petición inválida.")))
        } catch (e: Exception) {
            e.printStackTrace()
            context.respond(HttpStatusCode.InternalServerError,
                ErrorBody(ErrorDetail("INTERNAL", "Error interno del servidor.")))
        }
    }
    routing {
        authRoutes(state)
        accountRoutes(state)
        configRoutes(state)
        mediaRoutes(state)
        guardianRoutes(state)
        verificationRoutes(state)
        chatRoutes(state)
        businessRoutes(state)
        schoolRoutes(state)
        schoolDialogRoutes(state)
        route("{...}") {
            handle { fail(HttpStatusCode.NotFound, "NOT_FOUND", "Recurso no encontrado.") }
        }
    }
}

// ---- JSON, errors, time -------------------------------------------------------------------------

val StandInJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = true
}

@Serializable
data class ErrorDetail(val code: String, val message: String)

@Serializable
data class ErrorBody(val error: ErrorDetail)

class ApiException(val status: HttpStatusCode, val code: String, override val message: String) :
    RuntimeException(message)

fun fail(status: HttpStatusCode, code: String, message: String): Nothing =
    throw ApiException(status, code, message)

fun badRequest(code: String, message: String): Nothing = fail(HttpStatusCode.BadRequest, code, message)

fun unauthorized(message: String = "Sesión expirada o inválida. Inicia sesión de nuevo."): Nothing =
    fail(HttpStatusCode.Unauthorized, "UNAUTHORIZED", message)

private val isoMillis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** ISO-8601 UTC with fixed milliseconds, so timestamps also sort as text. */
fun isoAt(epochMillis: Long): String = isoMillis.format(java.time.Instant.ofEpochMilli(epochMillis))

fun isoNow(): String = isoAt(System.currentTimeMillis())

fun propLong(name: String, default: Long): Long = System.getProperty(name)?.trim()?.toLongOrNull() ?: default

fun propBool(name: String, default: Boolean): Boolean =
    System.getProperty(name)?.trim()?.lowercase()?.let { it == "true" || it == "1" || it == "yes" } ?: default

// ---- request helpers ----------------------------------------------------------------------------

/** Reads the body as a JSON object; an empty body is an empty object. */
suspend fun ApplicationCall.jsonBody(): JsonObject {
    val text = receiveText()
    if (text.isBlank()) return JsonObject(emptyMap())
    val element = try {
        StandInJson.parseToJsonElement(text)
    } catch (e: SerializationException) {
        null
    }
    return element as? JsonObject ?: badRequest("BAD_REQUEST", "El cuerpo de la petición no es un JSON válido.")
}

/** First non-null string among [keys] (the snake_case name first, then any other spelling accepted). */
fun JsonObject.str(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content }

fun JsonObject.bool(vararg keys: String): Boolean? =
    keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.booleanOrNull }

fun JsonObject.long(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.longOrNull }

fun JsonObject.has(vararg keys: String): Boolean = keys.any { it in this }

/** Base URL the client used to reach this server (from the Host header), for URLs handed back. */
fun ApplicationCall.publicBase(): String {
    val host = request.headers[HttpHeaders.Host] ?: "127.0.0.1"
    return "http://$host"
}

// ---- auth guard -----------------------------------------------------------------------------------

class AuthContext(val user: User, val session: Session)

/** Resolves `Authorization: Bearer <access token>`; answers 401 UNAUTHORIZED when missing or stale. */
fun ApplicationCall.requireAuth(state: StandInState): AuthContext {
    val header = request.headers[HttpHeaders.Authorization]?.trim()
    val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
    if (token.isNullOrEmpty() || token == "null") unauthorized("Falta el token de acceso.")
    return state.tx { state.authenticate(token) } ?: unauthorized()
}
