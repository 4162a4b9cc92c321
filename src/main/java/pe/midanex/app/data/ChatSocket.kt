package pe.midanex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json

/**
 * Cliente WebSocket para chat en tiempo real.
 * Llama a connect() desde un CoroutineScope; emite eventos via onEvent().
 */
class ChatSocket(private val baseUrl: String = AppConfig.API_BASE_URL) {

    private val client = HttpClient(OkHttp) { install(WebSockets) }
    /**
     * Unknown keys are ignored so events carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Conecta al WS y procesa frames hasta que la coroutine sea cancelada
     * o la conexión cierre. Los frames que no se pueden decodificar se ignoran.
     */
    suspend fun connect(
        token: String,
        onOpen: () -> Unit = {},
        onStateChange: (connected: Boolean) -> Unit = {},
        onEvent: (ChatEventDto) -> Unit,
    ) {
        val wsUrl = baseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
            .plus("/v1/chat/ws")
        client.webSocket(urlString = wsUrl, request = { header(HttpHeaders.Authorization, "Bearer $token") }) {
            // Runs after the handshake, before any frame is read.
            onOpen()
            onStateChange(true)
            try {
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        // A frame that fails to decode is dropped, so it cannot end the receive loop.
                        runCatching {
                            json.decodeFromString<ChatEventDto>(frame.readText())
                        }.getOrNull()?.let { onEvent(it) }
                    }
                }
            } finally {
                onStateChange(false)
            }
        }
    }

    fun close() = client.close()
}
