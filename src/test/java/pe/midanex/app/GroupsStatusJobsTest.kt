/*
 * Drives group administration and status screens in MainActivity by their visible texts, while
 * seeding and checking the same data through the server API. The helpers first make accounts that
 * have accepted the terms and links them as mutual contacts, because the group and status features
 * here act on contacts. Once the data is on the server, a test opens the chats tab or a group's
 * info dialog as one account and acts as a user would. Each test then checks the screen, and it
 * also reads the server again through server, roleOf or mine, so a change shown only on screen
 * does not pass.
 */
package pe.midanex.app

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import pe.midanex.app.data.AuthException
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.StatusDto
import pe.midanex.app.data.TokenPairDto

/**
 * Group info and administration and statuses through MainActivity against the
 * stand-in server, with two to four accounts, plus the branches they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1000dp") // room for the chat list under the status strip, and for the dialogs (README: why 320 dp)
class GroupsStatusJobsTest : JobsTest() {
    /**
     * Lazy, so each account is registered only when a test first touches it, and a test that never
     * uses carla does not seed her; ana takes the base class's EMAIL and PHONE.
     */
    private val ana by lazy { person(EMAIL, PHONE, "Ana", "Quispe") }
    private val beto by lazy { person("beto@example.pe", "+51911111111", "Beto", "Rojas") }
    private val carla by lazy { person("carla@example.pe", "+51922222222", "Carla", "Soto") }

    /** An account that already accepted the current terms. */
    private fun person(email: String, phone: String, first: String, last: String) =
        seedUser(email, phone, first, last).also { acceptTerms(it) }

    /**
     * a sends the request and b accepts it with the returned request id, which leaves the pair as
     * accepted contacts in both directions.
     */
    private fun contacts(a: TokenPairDto, b: TokenPairDto) = runBlocking {
        api.chatAcceptRequest(b.accessToken, api.chatSendRequest(a.accessToken, b.user.id).id)
    }

    /** Ana's group "Familia" with [members], contacts of hers. */
    private fun group(vararg members: TokenPairDto): ChatConversationDto = runBlocking {
        // Every member is first made ana's contact, and only then is the group created, so the
        // creator ana holds the role the info dialog shows as "Creador".
        members.forEach { contacts(ana, it) }
        api.chatCreateGroup(ana.accessToken, "Familia", members.map { it.user.id }, null)
    }

    /**
     * Fetches the group again as t sees it, so assertions read the server's current members and
     * roles rather than the copy returned at creation.
     */
    private fun server(g: ChatConversationDto, t: TokenPairDto = ana) = runBlocking { api.chatGroup(t.accessToken, g.id) }

    /**
     * Gives null when t is not a member, which lets the join-request test tell a rejected
     * applicant from an approved one.
     */
    private fun roleOf(g: ChatConversationDto, t: TokenPairDto) = g.members.firstOrNull { it.userId == t.user.id }?.role

    /** A status bubble of the strip, tapped on its name. */
    private fun bubble(name: String) {
        see(name)
        // Searches the unmerged tree, so the name's own text node is found and clicked even where
        // the bubble merges its children into one node.
        rule.onNodeWithText(name, useUnmergedTree = true).performClick()
    }

    /**
     * Expects the call to throw an AuthException; if it succeeds, the cast of null fails, and any
     * other exception fails the cast too, so the test stops there in both cases.
     */
    private fun refused(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as AuthException

    /** [t] signs in and opens the chats tab. */
    private fun openChats(t: TokenPairDto): ActivityScenario<MainActivity> =
        launchSignedIn(t, t.user.displayName!!).also { see("Chats"); press("Chats") }

    /** [t] opens the group from the chats list, then its info from the conversation menu. */
    private fun openGroupInfo(t: TokenPairDto) {
        openChats(t)
        see("Familia")
        press("Familia")
        // The menu icon exists only once the conversation has opened, so the test waits for it and
        // then taps the first one.
        waitFor { rule.onAllNodesWithContentDescription("Más opciones").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        press("Información del grupo")
        // "Cerrar" appearing marks the info dialog as open, so later presses act inside it.
        see("Cerrar")
    }

    // ---- Group info, roles, remove, transfer ----

    @Test
    fun groupInfoShowsMembersWithTheirRolesAndTheOwnerMakesAMemberAdmin() {
        val g = group(beto)
        openGroupInfo(ana)
        rule.onNodeWithText("Creador").assertExists()
        rule.onNodeWithText("Miembro").assertExists()
        press("Hacer administrador")
        see("Quitar como administrador")
        rule.onNodeWithText("Administrador").assertExists()
        // The role is checked on the server as well as on screen.
        assertEquals("admin", roleOf(server(g), beto))
    }

    @Test
    fun anAdminWithoutTheOwnerRoleCanNotChangeRoles() {
        val g = group(beto, carla)
        // beto is promoted through the API before launch, so the dialog opens with him already an
        // admin.
        runBlocking { api.chatSetGroupRole(ana.accessToken, g.id, beto.user.id, "admin") }
        openGroupInfo(beto)
        see("Quitar del grupo") // an admin still removes a plain member
        rule.onNodeWithText("Hacer administrador").assertDoesNotExist()
        rule.onNodeWithText("Transferir propiedad").assertDoesNotExist()
        // The server refuses the role change too; hiding the buttons is not the only guard.
        assertEquals("FORBIDDEN", refused { api.chatSetGroupRole(beto.accessToken, g.id, carla.user.id, "admin") }.code)
        assertEquals("member", roleOf(server(g), carla))
    }

    @Test
    fun ownerRemovesAMember() {
        val g = group(beto)
        openGroupInfo(ana)
        press("Quitar del grupo")
        gone("Beto Rojas")
        // After the removal only ana is left in the member list.
        assertEquals(listOf(ana.user.id), server(g).members.map { it.userId })
    }

    @Test
    fun ownerTransfersTheGroupAndStaysAsAdmin() {
        val g = group(beto)
        openGroupInfo(ana)
        press("Transferir propiedad")
        // ana is no longer the owner once the transfer is done, so her delete action disappears.
        gone("Eliminar grupo") // only the owner deletes
        rule.onNodeWithText("Administrador").assertExists()
        // Roles are listed in the order ana, then beto.
        server(g).let { assertEquals(listOf("admin", "owner"), listOf(roleOf(it, ana), roleOf(it, beto))) }
    }

    // ---- Edit, add members, invite code, join requests, delete ----

    @Test
    fun ownerAddsAContactToTheGroup() {
        val g = group(beto)
        contacts(ana, carla)
        openGroupInfo(ana)
        press("Agregar miembros")
        press("+ Carla Soto")
        press("Agregar")
        see("Carla Soto")
        assertEquals("member", roleOf(server(g), carla))
    }

    @Test
    fun ownerMakesAnInviteCodeThatLetsAContactJoin() {
        val g = group(beto)
        contacts(ana, carla)
        openGroupInfo(ana)
        press("Generar nuevo código")
        waitFor { rule.onAllNodes(hasText("Código de invitación:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The code is everything after ": " in the node's text, read from its semantics rather
        // than typed in by hand.
        val shown = rule.onNode(hasText("Código de invitación:", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringAfter(": ")
        // carla was made ana's contact above, and here the join is expected to return "joined" at
        // once; the join-request test, with no contact, expects "pending".
        assertEquals("joined", runBlocking { api.chatJoinGroup(carla.accessToken, shown) }.status)
        assertEquals("member", roleOf(server(g), carla))
    }

    @Test
    fun joinRequestsApprovedMakeAMemberAndRejectedDoNot() {
        val g = group(beto)
        val diego = person("diego@example.pe", "+51933333333", "Diego", "Flores")
        val code = runBlocking { api.chatCreateGroupInvite(ana.accessToken, g.id) }.code
        listOf(carla, diego).forEach { assertEquals("pending", runBlocking { api.chatJoinGroup(it.accessToken, code) }.status) }
        openGroupInfo(ana)
        see("Diego Flores")
        // The requests are listed in the order they were made, so index 0 is carla's.
        rule.onAllNodesWithText("Aprobar")[0].performClick() // Carla's, the first request
        // Waiting for a single "Aprobar" to be left makes sure the next "Rechazar" belongs to
        // diego's request.
        waitFor { rule.onAllNodesWithText("Aprobar").fetchSemanticsNodes().size == 1 }
        press("Rechazar")
        see("No hay solicitudes pendientes.")
        // The approved applicant is a member, and the rejected one has no role at all, so roleOf
        // gives null.
        server(g).let { assertEquals("member" to null, roleOf(it, carla) to roleOf(it, diego)) }
        assertTrue(runBlocking { api.chatJoinRequests(ana.accessToken, g.id) }.isEmpty())
    }

    @Test
    fun ownerDeletesTheGroup() {
        val g = group(beto)
        openGroupInfo(ana)
        press("Eliminar grupo")
        see("¿Eliminar el grupo? Esta acción no se puede deshacer.")
        press("Eliminar")
        see("Buscar chats")
        gone("Familia")
        // After the delete, a former member asking for the group gets CONVERSATION_NOT_FOUND.
        assertEquals("CONVERSATION_NOT_FOUND", refused { api.chatGroup(beto.accessToken, g.id) }.code)
    }

    // ---- Membership events over the WebSocket ----

    @Test
    fun anOpenGroupFollowsItsUpdatesAndClosesWhenIAmRemoved() {
        val g = group(beto)
        openChats(beto)
        see("Familia")
        press("Familia")
        // Renamed by the owner: the open conversation follows once its socket is up.
        var tick = 0
        waitFor {
            // The rename is sent on the first try and again every 40 tries (0, 40, 80, ...),
            // because an update sent before the conversation's socket is connected would never
            // reach it.
            if (tick++ % 40 == 0) runBlocking { api.chatUpdateGroup(ana.accessToken, g.id, "Primos", null) }
            rule.onAllNodesWithText("Primos").fetchSemanticsNodes().isNotEmpty()
        }
        // The removal is pushed to the open conversation, which tells beto and then returns to the
        // chats list.
        runBlocking { api.chatRemoveGroupMember(ana.accessToken, g.id, beto.user.id) }
        see("Ya no participas en este grupo")
        see("Buscar chats")
    }

    // ---- Status strip and feed, publish, view ----

    private fun status(t: TokenPairDto, text: String): StatusDto = runBlocking { api.statusCreate(t.accessToken, "text", text, "#128C7E") }

    private fun mine(t: TokenPairDto = ana) = runBlocking { api.statusMine(t.accessToken) }

    @Test
    fun stripShowsTheContactsWithStatuses() {
        contacts(ana, beto)
        contacts(ana, carla)
        status(beto, "Hola desde Lima")
        openChats(ana)
        see("Mi estado")
        see("Beto Rojas")
        rule.onNodeWithText("Carla Soto").assertDoesNotExist()
        // The feed holds only beto, since carla has no status, and his entry is unseen because ana
        // has not opened it yet.
        assertEquals(listOf(true), runBlocking { api.statusFeed(ana.accessToken) }.contacts.map { it.unseen })
    }

    @Test
    fun viewsAContactsStatusAndMyOwn() {
        contacts(ana, beto)
        val his = status(beto, "Hola desde Lima")
        status(ana, "Mi día")
        openChats(ana)
        see("Beto Rojas")
        bubble("Beto Rojas")
        see("Hola desde Lima")
        // Polled from beto's side until the server has recorded ana as the only viewer.
        waitFor { runBlocking { api.statusViews(beto.accessToken, his.id) }.map { it.user.id } == listOf(ana.user.id) }
        // Closes the viewer before the test opens ana's own status.
        press("✕")
        bubble("Mi estado")
        see("Mi día")
        see("Vistas")
    }

    // ---- Who viewed, comments, report, delete, react ----

    @Test
    fun showsWhoViewedMyStatus() {
        contacts(ana, beto)
        val mine = status(ana, "Mi día")
        // beto views the status through the API before ana opens it, so the count shows 1.
        runBlocking { api.statusView(beto.accessToken, mine.id) }
        openChats(ana)
        bubble("Mi estado")
        press("Vistas")
        see("Visto por 1")
        see("Beto Rojas")
    }

    @Test
    fun commentsOnAContactsStatusAndReadsTheCommentsOnMine() {
        contacts(ana, beto)
        val his = status(beto, "Hola desde Lima")
        val mine = status(ana, "Mi día")
        runBlocking { api.statusComment(beto.accessToken, mine.id, "¡Qué lindo!") }
        openChats(ana)
        bubble("Beto Rojas")
        fill("Comentar", "Saludos")
        press("Enviar")
        // The test waits until the server holds exactly ana's comment, paired with its text.
        waitFor { runBlocking { api.statusComments(beto.accessToken, his.id) }.map { it.author.id to it.body } == listOf(ana.user.id to "Saludos") }
        press("✕")
        bubble("Mi estado")
        press("Comentarios")
        see("¡Qué lindo!")
    }

    @Test
    fun deletesMyStatusAndReactsToAContactsStatus() {
        contacts(ana, beto)
        val his = status(beto, "Hola desde Lima")
        status(ana, "Mi día")
        openChats(ana)
        bubble("Mi estado")
        press("Eliminar")
        waitFor { mine().isEmpty() }
        gone("Mi día")
        bubble("Beto Rojas")
        press("🙂")
        // A first tap sets the reaction, and the same tap again clears it.
        waitFor { runBlocking { api.statusGet(ana.accessToken, his.id) }.myReaction == "🙂" }
        press("🙂") // again takes it back
        waitFor { runBlocking { api.statusGet(ana.accessToken, his.id) }.myReaction == null }
        // beto sees no reaction of his own, so myReaction depends on who asks for the status.
        assertNull(runBlocking { api.statusGet(beto.accessToken, his.id) }.myReaction)
    }

    @Test
    fun ownerEditsTheGroupNameAndDescription() {
        val g = group(beto)
        openGroupInfo(ana)
        press("Editar grupo")
        see("Descripción opcional")
        // The name field is found by its editable action together with its current text, and its
        // whole content is replaced.
        rule.onNode(hasSetTextAction() and hasText("Familia")).scrolledTo().performTextReplacement("Familia Quispe")
        fill("Descripción opcional", "Primos y tíos")
        press("Guardar")
        see("Primos y tíos")
        server(g).let { assertEquals("Familia Quispe" to "Primos y tíos", it.title to it.description) }
    }

    @Test
    fun reportsAContactsStatus() {
        contacts(ana, beto)
        val his = status(beto, "Hola desde Lima")
        openChats(ana)
        bubble("Beto Rojas")
        press("Reportar")
        see("Reportar estado")
        fill("Motivo", "Contenido ofensivo")
        // The last "Enviar" is the report dialog's button, which lies above the viewer's comment
        // button.
        rule.onAllNodesWithText("Enviar").onLast().performClick()
        see("Reporte enviado")
        // Reads the server's stored state directly, where each report pairs the reporter's id with
        // the reason.
        assertEquals(listOf(ana.user.id to "Contenido ofensivo"), server.state.statuses.items.getValue(his.id).reports)
    }

    @Test
    fun publishesATextAPhotoAndAVideoStatus() {
        val scenario = openChats(ana)
        // Opens the composer from its icon and waits for its title.
        val compose = { rule.onNodeWithContentDescription("Publicar estado").performClick(); see("Nuevo estado") }
        // With no status published yet, tapping "Mi estado" opens the composer instead of a
        // viewer.
        bubble("Mi estado") // none yet: the composer opens
        see("Nuevo estado")
        fill("Texto del estado", "Buen día")
        press("Publicar")
        waitFor { mine().map { it.kind to it.body } == listOf("text" to "Buen día") }
        // A photo and a video from the gallery, each through the picker's result.
        val photo = File(app.cacheDir, "foto.jpg").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val video = File(app.cacheDir, "clip.mp4").also { it.writeBytes(ByteArray(2048) { 7 }) }
        // Gives Robolectric's retriever a duration for the clip's uri, so the app can read a
        // length from a file whose bytes are not a real video.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        // Taps the picker button, then answers the activity it started with the file's uri, as a
        // gallery would.
        val pick = { button: String, file: File ->
            press(button)
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            see("Quitar foto o video")
        }
        // Publishes the photo first and then the video, each one through a fresh composer.
        for ((button, file) in listOf("Foto" to photo, "Video" to video)) {
            compose()
            pick(button, file)
            press("Publicar")
            gone("Nuevo estado")
        }
        // A video and then a photo instead: the photo is shown and published.
        compose()
        pick("Video", video)
        // Picking the photo after the video replaces the video in the same draft.
        pick("Foto", photo)
        waitFor { rule.onAllNodesWithContentDescription("Vista previa del estado").fetchSemanticsNodes().isNotEmpty() }
        press("Publicar")
        gone("Nuevo estado")
        // Statuses come back oldest first: the text, the photo, the video, and the photo that
        // replaced a video.
        assertEquals(listOf("text", "image", "video", "image"), mine().map { it.kind })
        // Index 1 is the first photo; it is downloaded and decoded to confirm the published image
        // keeps its 64×48 size.
        assertEquals(64 to 48, mine()[1].mediaUrl!!.let { url -> ImageIO.read(java.net.URL(url)).let { it.width to it.height } })
    }
}
