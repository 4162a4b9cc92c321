/*
 * Drives a single conversation screen of MainActivity under Robolectric. Ana uses the app; Beto,
 * and Carla where needed, act through the api client, and results are checked on screen, in the
 * server's state or in events Beto receives over ChatSocket. chat() builds the common start and
 * sets ana, beto and chatId, which say, sendMedia, serverBodies and timeOf read later, so it must
 * run first. Its before hook adds setup ahead of openIt, which launches the app and enters the
 * chat. outage runs steps while the server is down.
 */
package pe.midanex.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.VideoView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import pe.midanex.app.data.ChatEventDto
import pe.midanex.app.data.ChatSocket
import pe.midanex.app.data.TokenPairDto
import pe.midanex.stubs.server.StandInServer
import pe.midanex.stubs.server.startStandInServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import javax.imageio.ImageIO

/**
 * A conversation through MainActivity against the stand-in server. Ana drives the app; Beto
 * (and Carla where a third person is needed) act through the API, and Beto listens on the chat WebSocket where a
 * job must reach him.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // README: why 320 dp
class ConversationJobsTest : JobsTest() {
    /**
     * The server that outage restarts on the old port, kept here so that teardown can stop it.
     */
    private var again: StandInServer? = null
    /**
     * The socket opened by listen, closed at teardown.
     */
    private var listening: ChatSocket? = null
    /**
     * Set only by openIt, which is why teardown checks isInitialized before closing it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var ana: TokenPairDto
    private lateinit var beto: TokenPairDto
    /**
     * Set by chat(); it is the default conversation for say, sendMedia, serverBodies and timeOf.
     */
    private lateinit var chatId: String
    private val chat get() = server.state.chat

    /** Waits for the control described [description] and taps it. */
    @After
    fun tearDownConversation() {
        // Closed here, so the held clock's pending frames don't keep the rule from going idle at the end.
        if (::scenario.isInitialized) scenario.close()
        // The null-safe calls skip the socket or the restarted server when a test never opened
        // them.
        listening?.close()
        again?.stop()
    }

    private fun person(first: String, last: String, phone: String) =
        seedUser(email = "${first.lowercase()}@example.pe", phone = phone, firstName = first, lastName = last)

    private fun contacts(a: TokenPairDto, b: TokenPairDto) = runBlocking {
        // The id returned by a's request is the one b accepts, so a asks and b accepts.
        api.chatAcceptRequest(b.accessToken, api.chatSendRequest(a.accessToken, b.user.id).id)
    }

    /** Ana and Beto are contacts with a direct chat, where Beto wrote [fromBeto]; with [open] Ana opens it. */
    private fun chat(vararg fromBeto: String, open: Boolean = true, before: () -> Unit = {}) {
        ana = seedUser()
        beto = person("Beto", "Rojas", "+51987650001")
        contacts(beto, ana)
        // Beto creates the direct conversation, and chatId keeps its id for the helpers.
        chatId = runBlocking { api.chatCreateConversation(beto.accessToken, ana.user.id).id }
        fromBeto.forEach { say(beto, it) }
        // Runs after Beto's messages and before the app opens, for setup that must already exist
        // when the chat list first loads.
        before()
        if (open) openIt("Beto Rojas")
    }

    private fun openIt(name: String) {
        acceptTerms(ana)
        scenario = launchSignedIn(ana)
        press("Chats")
        press(name)
        // Waiting for the input's hint makes sure the conversation screen is up before the test
        // goes on.
        see("Escribe un mensaje")
    }

    private fun say(t: TokenPairDto, text: String, conversation: String = chatId) =
        runBlocking { api.chatSendMessage(t.accessToken, conversation, UUID.randomUUID().toString(), text) }

    /** Uploads [bytes] as [t] and sends them to the chat as a [kind] message. */
    private fun sendMedia(t: TokenPairDto, kind: String, mime: String, bytes: ByteArray, duration: Int? = null) = runBlocking {
        // The upload takes three steps: ask for a slot with the mime type and size, PUT the bytes
        // to its URL, then confirm by key. Only after that does the message refer to slot.key.
        val slot = api.requestUploadUrl(t.accessToken, mime, bytes.size.toLong(), "chat")
        api.putBytes(slot.uploadUrl, bytes, mime)
        api.confirmUpload(t.accessToken, slot.key)
        api.chatSendMessage(t.accessToken, chatId, UUID.randomUUID().toString(), kind, kind, slot.key, 64, 48, duration)
    }

    private fun write(text: String) {
        // hasSetTextAction finds the message input; rule.onNode fails if more than one text field
        // matches.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        pressIcon("Enviar")
    }

    /**
     * Long-presses the message [text] once it is no longer "Enviando…" (a sent message comes back as a new row), again
     * until its actions show: a press can be lost while the list still settles under the finger.
     */
    private fun longPress(text: String) {
        waitFor { rule.onAllNodes(hasText(text) and !hasText("Enviando…")).fetchSemanticsNodes().isNotEmpty() }
        waitFor {
            rule.onAllNodesWithText(text)[0].scrolledTo().performTouchInput { longClick() }
            // Ten ticks give the actions sheet time to appear before its title is looked for. A
            // false result makes the outer waitFor long-press again.
            repeat(10) { tick() }
            rule.onAllNodesWithText("Opciones del mensaje").fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun menu(item: String) {
        pressIcon("Más opciones")
        press(item)
    }

    private fun attach(item: String) {
        // The attachment menu sits behind the "Enviar foto" icon, so the photo test presses that
        // label twice: once for the icon and once for the item.
        pressIcon("Enviar foto")
        press(item)
    }

    /**
     * Message bodies in server order, read straight from the stored state, so tests see what was
     * saved whatever the app displays.
     */
    private fun serverBodies(conversation: String = chatId) =
        server.state.tx { chat.conversations[conversation]!!.messages.map { it.body } }

    /** The server goes down while [during] runs, then comes back on the same port with what it held. */
    private fun outage(during: () -> Unit) {
        // The port is read before stopping. The new server is started on it with server.state, so
        // everything stored before the outage is still there afterwards.
        val port = URI(server.baseUrl).port
        server.stop()
        during()
        again = startStandInServer(port, state = server.state)
    }

    /** What [t] receives on the chat WebSocket from now on. */
    private fun listen(t: TokenPairDto): List<ChatEventDto> {
        // Synchronized because the socket callback adds events from an IO thread while the test
        // thread reads the list.
        val events = Collections.synchronizedList(mutableListOf<ChatEventDto>())
        val socket = ChatSocket(server.baseUrl).also { listening = it }
        // runCatching keeps a failed or closed connection from throwing inside the detached
        // coroutine.
        CoroutineScope(Dispatchers.IO).launch { runCatching { socket.connect(t.accessToken, onEvent = { events += it }) } }
        // Returns only once the server counts t as online, so events caused after this point reach
        // the list.
        waitFor { server.state.tx { chat.online(t.user.id) } }
        return events
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        // A 64×48 JPEG of an all-black image encoded with ImageIO.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /**
     * The bytes are written into the app's cache dir and handed back as a file uri, the way a
     * picker result would arrive.
     */
    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /** Waits for the activity the app starts for a result (a picker, the save dialog, the camera app): its intent. */
    private fun startedForResult(): Intent {
        // Polled by waitFor; each pass drains queued started activities past permission requests
        // until another intent or none is left.
        var started: Intent? = null
        waitFor {
            scenario.onActivity {
                // A permission request started at launch (notifications) is not the picker.
                do started = shadowOf(it).nextStartedActivityForResult?.intent
                while (started?.action == "android.content.pm.action.REQUEST_PERMISSIONS")
            }
            started != null
        }
        return started!!
    }

    /** Answers the activity the app starts for a result with [uri]. */
    private fun answerPicker(uri: Uri) {
        val started = startedForResult()
        // Delivers RESULT_OK, with the uri as its data, to the very intent the app started.
        scenario.onActivity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** The time a message of the chat shows, to press on a message that has no text. */
    private fun timeOf(kind: String): String = server.state.tx {
        val at = chat.conversations[chatId]!!.messages.first { it.kind == kind }.createdAt
        // The bubble shows createdAt formatted as HH:mm in the device's zone, so an instant at
        // 14:05 local time is pressed as "14:05".
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(at))
    }

    // ---- Load and page, live events, presence ----

    @Test
    fun messagesLoadAndOlderOnesPageIn() {
        // 35 messages from Beto; the newest shows first, and "mensaje 1" appears only after older
        // messages are loaded.
        chat(*Array(35) { "mensaje ${it + 1}" })
        see("mensaje 35")
        // Scrolling to index 0 reaches the top, where the load button sits. The second scroll
        // reaches the new top once older messages have loaded.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        press("Cargar mensajes anteriores")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        see("mensaje 1")
    }

    @Test
    fun theOtherMembersTypingAndMessagesArriveLive() {
        chat("Hola")
        // The chats tab's socket and the conversation's own one.
        waitFor { server.state.tx { chat.sockets[ana.user.id].orEmpty().size >= 2 } }
        // Beto's typing signal goes through the API and must reach Ana's open chat as
        // "escribiendo…".
        runBlocking { api.chatTyping(beto.accessToken, chatId) }
        see("escribiendo…")
        say(beto, "¿Me escuchas?")
        see("¿Me escuchas?")
    }

    @Test
    fun presenceShowsTheOtherMemberOnline() {
        chat("Hola", open = false)
        // Beto connects before Ana opens the chat, so the header can show him online.
        listen(beto)
        openIt("Beto Rojas")
        see("en línea")
    }

    // ---- Send, offline, retry, reply ----

    @Test
    fun sentTextReachesTheServerAndShowsReadOnceReadThere() {
        chat("Hola")
        write("Hola Beto")
        see("Hola Beto")
        // The message must be stored first; only after Beto marks the chat read through the API
        // does "Leído" show.
        waitFor { "Hola Beto" in serverBodies() }
        runBlocking { api.chatMarkRead(beto.accessToken, chatId) }
        see("Leído")
    }

    @Test
    fun aTextSentOfflineIsQueuedAndFlushedWhenTheServerIsBack() {
        chat("Hola")
        outage {
            write("Sin señal")
            see("No se envió · Reintentar")
        }
        // After the restart the queued message goes out without any tap, and the count of 1 shows
        // it was stored only once.
        waitFor { "Sin señal" in serverBodies() }
        gone("No se envió · Reintentar")
        assertEquals(1, serverBodies().count { it == "Sin señal" })
    }

    @Test
    fun retryingAFailedTextSendsIt() {
        chat("Hola")
        outage {
            write("Otra vez")
            see("No se envió · Reintentar")
        }
        // Tapping the failure line resends the message, and the count shows that the retry made
        // one copy, not two.
        press("No se envió · Reintentar")
        waitFor { "Otra vez" in serverBodies() }
        gone("No se envió · Reintentar")
        assertEquals(1, serverBodies().count { it == "Otra vez" })
    }

    @Test
    fun replyQuotesTheMessage() {
        chat("¿Traes la guitarra?")
        longPress("¿Traes la guitarra?")
        press("Responder")
        see("Respondiendo a: ¿Traes la guitarra?")
        write("Sí, la llevo")
        waitFor { "Sí, la llevo" in serverBodies() }
        server.state.tx {
            val messages = chat.conversations[chatId]!!.messages
            // The reply's replyToId must equal the id of the quoted message.
            assertEquals(messages.first { it.body == "¿Traes la guitarra?" }.id, messages.first { it.body == "Sí, la llevo" }.replyToId)
        }
    }

    // ---- Media ----

    @Test
    fun photoFromTheGalleryIsSent() {
        chat("Mándame la foto")
        attach("Enviar foto")
        // The picker is answered with a JPEG file, and the stored media keeps the image/jpeg
        // content type.
        answerPicker(file("galeria.jpg", jpeg()))
        waitFor { server.state.tx { chat.conversations[chatId]!!.messages.any { it.kind == "image" } } }
        val key = server.state.tx { chat.conversations[chatId]!!.messages.first { it.kind == "image" }.mediaKey!! }
        assertTrue(server.state.tx { server.state.media[key]!!.contentType } == "image/jpeg")
    }

    @Test
    fun videoRecordedByTheCameraAppIsSentAndWithoutOneTheChatSaysSo() {
        chat("Grábalo")
        // The permission is granted, but no app yet resolves ACTION_VIDEO_CAPTURE, so the first
        // attempt shows the error.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        attach("Grabar video")
        see("No se pudo abrir la cámara.")
        // A camera app: it records the clip into the EXTRA_OUTPUT it is handed, the app's FileProvider uri.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "pe.camara"; name = "pe.camara.Grabar" } })
        attach("Grabar video")
        val capture = startedForResult()
        // 4096 bytes counting 0 to 255 and wrapping around, compared byte for byte with what the
        // server stored.
        val clip = ByteArray(4096) { it.toByte() }
        // The test writes where the camera app would, through the content resolver into the uri
        // passed as EXTRA_OUTPUT.
        app.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(clip) }
        // The result intent is empty, so the clip can only come from the output uri.
        scenario.onActivity { shadowOf(it).receiveResult(capture, Activity.RESULT_OK, Intent()) }
        waitFor { server.state.tx { chat.conversations[chatId]!!.messages.any { it.kind == "video" } } }
        val key = server.state.tx { chat.conversations[chatId]!!.messages.first { it.kind == "video" }.mediaKey!! }
        assertTrue(server.state.tx { server.state.media[key]!!.bytes!!.contentEquals(clip) })
    }

    @Test
    fun voiceNoteIsRecordedAndSent() {
        chat("Mándame un audio")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pressIcon("Grabar audio")
        see("Grabando…")
        // The microphone: what it records lands in the recorder's file.
        app.cacheDir.listFiles { f -> f.name.startsWith("audio-") }!!.single().writeBytes(ByteArray(2048) { 7 })
        // A real sleep past one second, so that the recorded duration reaches the 1_000 ms checked
        // below.
        Thread.sleep(1_200)
        press("Detener y enviar")
        waitFor { server.state.tx { chat.conversations[chatId]!!.messages.any { it.kind == "audio" } } }
        val audio = server.state.tx { chat.conversations[chatId]!!.messages.first { it.kind == "audio" } }
        assertTrue(audio.mediaDurationMs!! >= 1_000)
    }

    @Test
    fun documentIsSentAndOneOverTheLimitIsRefused() {
        chat("Pásame el informe")
        attach("Enviar documento")
        // 20 * 1024 * 1024 + 1 = 20971521 bytes, one over the limit. It is refused, and the final
        // count of 1 shows it never reached the server.
        answerPicker(file("grande.pdf", ByteArray(20 * 1024 * 1024 + 1)))
        see("El documento supera los 20 MB")
        attach("Enviar documento")
        answerPicker(file("informe.pdf", "informe".toByteArray()))
        waitFor { server.state.tx { chat.conversations[chatId]!!.messages.any { it.kind == "document" } } }
        assertEquals(1, server.state.tx { chat.conversations[chatId]!!.messages.count { it.kind == "document" } })
    }

    @Test
    fun contactIsShared() {
        chat("¿Tienes el número de Carla?", open = false)
        val carla = person("Carla", "Diaz", "+51987650002")
        // Carla becomes Ana's contact before the app opens, so she is listed for sharing.
        contacts(carla, ana)
        openIt("Beto Rojas")
        menu("Compartir contacto")
        press("Carla Diaz")
        see("👤 Carla Diaz")
        // The shared contact is stored as the body contact:<id>:<name>.
        assertTrue("contact:${carla.user.id}:Carla Diaz" in serverBodies())
    }

    @Test
    fun aFailedPhotoUploadIsRetried() {
        chat("Foto, porfa")
        outage {
            attach("Enviar foto")
            answerPicker(file("offline.jpg", jpeg()))
            see("No se pudo subir el archivo.")
        }
        // Pressed after the outage block has restarted the server, so the upload succeeds this
        // time.
        press("↻")
        waitFor { server.state.tx { chat.conversations[chatId]!!.messages.any { it.kind == "image" } } }
    }

    // ---- Audio, photo viewer, video ----

    @Test
    fun audioMessagePlays() {
        // The player reports 3000 ms for any source, matching the message's 3_000 ms duration
        // shown as "0:03".
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        chat(open = false, before = { sendMedia(beto, "audio", "audio/mp4", ByteArray(512) { 1 }, 3_000) })
        openIt("Beto Rojas")
        see("0:03")
        pressIcon("Reproducir audio")
        waitFor { rule.onAllNodesWithContentDescription("Pausar audio").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun photoViewerSwipesSavesAndShares() {
        // Two images, so the viewer has a second page to swipe to.
        chat(open = false, before = { repeat(2) { sendMedia(beto, "image", "image/jpeg", jpeg()) } })
        openIt("Beto Rojas")
        waitFor { rule.onAllNodesWithContentDescription("Foto").fetchSemanticsNodes().size == 2 }
        pressIcon("Foto")
        see("1 de 2")
        // Limited to the dialog, because the chat bubbles carry the same "Foto" description.
        rule.onNode(hasContentDescription("Foto") and hasAnyAncestor(isDialog())).performTouchInput { swipeLeft() }
        see("2 de 2")
        press("Guardar")
        // Where the user chose to save it: a document the test stands in for.
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://documentos/guardada.jpg")
        // Registers an output stream for the content uri, so the app's write lands in saved.
        shadowOf(app.contentResolver).registerOutputStream(target, saved)
        answerPicker(target)
        see("Foto guardada")
        assertTrue(saved.size() > 0)
        press("Compartir")
        waitFor {
            var chooser = false
            // The share sheet shows as an ACTION_CHOOSER started on the application.
            scenario.onActivity { chooser = shadowOf(it.application).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
            chooser
        }
    }

    @Test
    fun deleteForMeHidesItAndForAllReachesTheOtherMemberOverTheSocket() {
        chat("Mensaje de Beto", open = false)
        val events = listen(beto)
        openIt("Beto Rojas")
        longPress("Mensaje de Beto")
        // Pressed twice: once in the actions sheet and once on the choice of the same name that
        // follows.
        press("Eliminar para mí")
        press("Eliminar para mí")
        gone("Mensaje de Beto")
        // Deleting for me keeps the message on the server and only marks it hidden for Ana.
        server.state.tx { assertTrue(ana.user.id in chat.conversations[chatId]!!.messages.single().hiddenFor) }
        write("Me equivoqué")
        waitFor { "Me equivoqué" in serverBodies() }
        longPress("Me equivoqué")
        press("Eliminar para mí")
        // The same first press, then the choice for everyone, which removes the body from the
        // server.
        press("Eliminar para todos")
        waitFor { "Me equivoqué" !in serverBodies() }
        gone("Me equivoqué")
        // Beto's socket gets a message_deleted with scope all for this chat.
        waitFor { events.any { it.type == "message_deleted" && it.scope == "all" && it.conversationId == chatId } }
    }

    @Test
    fun videoBubblePlays() {
        chat(open = false, before = { sendMedia(beto, "video", "video/mp4", ByteArray(1024) { 3 }, 4_000) })
        openIt("Beto Rojas")
        pressIcon("Reproducir video")
        tick()
        // Walks the view tree depth first for the VideoView the bubble plays in, and checks that
        // its shadow reached START.
        scenario.onActivity { activity ->
            fun find(v: android.view.View): VideoView? = v as? VideoView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            val video = find(activity.window.decorView)!!
            assertEquals(ShadowVideoView.START, (shadowOf(video) as ShadowVideoView).currentVideoState)
        }
    }

    // ---- Message actions ----

    @Test
    fun actionsSheetCopiesAText() {
        chat("Código: 4821")
        longPress("Código: 4821")
        see("Opciones del mensaje")
        press("Copiar")
        see("Copiado")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("Código: 4821", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun reactionIsSentAndShown() {
        chat("¡Aprobé!")
        longPress("¡Aprobé!")
        press("👍")
        see("👍")
        // Exactly one reaction is stored on the only message: Ana's thumbs up.
        assertEquals(listOf(ana.user.id to "👍"), server.state.tx { chat.conversations[chatId]!!.messages.single().reactions.toList() })
    }

    @Test
    fun forwardedMessageLandsInTheOtherChat() {
        lateinit var carlaChat: String
        // Carla and her chat exist before the app opens, so her row is on offer to forward to.
        // carlaChat is set inside the hook.
        chat("La tarea es para el lunes", open = false, before = {
            val carla = person("Carla", "Diaz", "+51987650002")
            contacts(carla, ana)
            carlaChat = runBlocking { api.chatCreateConversation(carla.accessToken, ana.user.id).id }
            say(carla, "Hola Ana", carlaChat)
        })
        openIt("Beto Rojas")
        longPress("La tarea es para el lunes")
        press("Reenviar")
        press("Carla Diaz")
        waitFor { "La tarea es para el lunes" in serverBodies(carlaChat) }
    }

    @Test
    fun reportedMessageIsRecorded() {
        chat("Compra seguidores aquí")
        longPress("Compra seguidores aquí")
        press("Reportar")
        press("Spam")
        see("Reporte enviado. Gracias por avisarnos.")
        // The reason chosen as "Spam" is stored as "spam".
        assertEquals("spam", server.state.tx { chat.reports.single().reason })
    }

    // ---- Trim or compress my video ----

    @Test
    fun trimmingAFileThatIsNoVideoSaysSoAndSendsNothing() {
        // Ana sends her own video of 1024 filler bytes, so she can trim it even though the file
        // holds no video.
        chat(open = false, before = { sendMedia(ana, "video", "video/mp4", ByteArray(1024) { 5 }, 6_000) })
        openIt("Beto Rojas")
        // Pressed by its time label, since a video bubble has no text.
        longPress(timeOf("video"))
        press("Recortar")
        see("Recortar video")
        press("OK")
        see("Subiendo video…")
        see("El archivo no tiene video")
        // Still one video: the failed trim added nothing.
        assertEquals(1, server.state.tx { chat.conversations[chatId]!!.messages.count { it.kind == "video" } })
    }

    // ---- The chat's menu ----

    @Test
    fun emptyingTheChatClearsItForMeOnly() {
        chat("Uno", "Dos")
        menu("Vaciar chat")
        press("Vaciar")
        see("Todavía no hay mensajes. ¡Escribe el primero!")
        runBlocking {
            // Emptying is per member: Ana's history is empty while Beto still has both messages.
            assertTrue(api.chatMessages(ana.accessToken, chatId).isEmpty())
            assertEquals(2, api.chatMessages(beto.accessToken, chatId).size)
        }
    }

    @Test
    fun deletingTheConversationTakesItOffTheList() {
        chat("Adiós")
        menu("Eliminar conversación")
        press("Eliminar")
        see("Todavía no tienes conversaciones.")
        assertTrue(runBlocking { api.chatConversations(ana.accessToken) }.isEmpty())
    }

    @Test
    fun blockedUserCanNoLongerWrite() {
        chat("Hola")
        menu("Bloquear")
        see("Bloquear contacto")
        press("Bloquear")
        // The block is stored as the pair (Ana, Beto), and Beto's send then fails.
        waitFor { server.state.tx { (ana.user.id to beto.user.id) in chat.blocks } }
        assertTrue(runCatching { say(beto, "¿Sigues ahí?") }.isFailure)
    }

    @Test
    fun leavingAGroupTakesMeOutOfIt() {
        chat(open = false)
        val group = runBlocking { api.chatCreateGroup(beto.accessToken, "Vecinos", listOf(ana.user.id)) }
        openIt("Vecinos")
        menu("Salir del grupo")
        // After leaving, Beto's direct chat is still listed while the group is gone, and the last
        // group message records the departure.
        see("Beto Rojas")
        gone("Vecinos")
        server.state.tx {
            assertTrue(ana.user.id !in chat.conversations[group.id]!!.members)
            assertEquals("Ana Quispe salió del grupo", chat.conversations[group.id]!!.messages.last().body)
        }
    }

    @Test
    fun locationIsShared() {
        chat("¿Dónde estás?")
        menu("Compartir ubicación")
        fill("Latitud", "-12.046")
        fill("Longitud", "-77.043")
        fill("Nombre del lugar (opcional)", "Plaza de Armas: pileta")
        press("Enviar")
        see("📍 Plaza de Armas: pileta (-12.046, -77.043)") // a colon in the name is the name's
        // Stored as location:lat:lon:name; the colon inside the name stays part of the name.
        assertTrue("location:-12.046:-77.043:Plaza de Armas: pileta" in serverBodies())
    }

    @Test
    fun editedMessageReachesTheOtherMemberOverTheSocket() {
        chat("Hola", open = false)
        val events = listen(beto)
        openIt("Beto Rojas")
        write("Nos vemos a las 5")
        waitFor { "Nos vemos a las 5" in serverBodies() }
        longPress("Nos vemos a las 5")
        press("Editar")
        // Matching both the set-text action and the current text picks the edit box, not the empty
        // message input.
        val field = hasSetTextAction() and hasText("Nos vemos a las 5")
        waitFor { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(field).performTextReplacement("Nos vemos a las 6")
        press("Guardar")
        see("editado")
        assertTrue("Nos vemos a las 6" in serverBodies())
        // Beto receives the edit with mine false, since he is not the author.
        waitFor { events.any { it.type == "message_edited" && it.message?.body == "Nos vemos a las 6" && it.message?.mine == false } }
    }
}
