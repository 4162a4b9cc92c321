/*
 * Drives the chats tab of MainActivity under Robolectric. One signed-in user taps through the
 * screens while others act only through the api client, and each outcome is checked on screen and
 * again in the server's state or API answers. Helpers build each case in order: seedUser and beto
 * create accounts, contacts links two of them, chatWith opens a direct conversation holding one
 * message, and openChats launches the app and switches to the tab. The scenario field holds
 * whatever activity a test launched so that closeApp can shut it after every test.
 */
package pe.midanex.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pe.midanex.app.data.TokenPairDto
import java.util.UUID

/**
 * The chats tab (and a chat opened from a notification) through MainActivity against the
 * stand-in server, with a second user driven through the API where a job involves another person.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // README: why 320 dp
class ChatJobsTest : JobsTest() {
    /**
     * A getter, so each use reads server.state afresh rather than keeping the chat state captured
     * at construction.
     */
    private val chat get() = server.state.chat

    /** Waits for the control described [description] and taps it. */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closed here, so the held clock's pending frames don't keep the rule from going idle at the end. */
    @After
    fun closeApp() {
        // Null when a test never launched the app, and then nothing is closed.
        scenario?.close()
    }

    /**
     * Fixed names, so tests can tap his row by the full name "Beto Rojas" built from firstName and
     * lastName.
     */
    private fun beto(): TokenPairDto =
        seedUser(email = "beto.rojas@example.pe", phone = "+51987650001", firstName = "Beto", lastName = "Rojas")

    /** [a] and [b] become contacts: [a] asks, [b] accepts. */
    private fun contacts(a: TokenPairDto, b: TokenPairDto) = runBlocking {
        // The inner call runs first: a sends the request, and the id it returns is what b accepts.
        // Swapping the tokens would make each side act on a request that is not theirs.
        api.chatAcceptRequest(b.accessToken, api.chatSendRequest(a.accessToken, b.user.id).id)
    }

    /** A direct chat where [from] wrote [text] to [to]; its id. */
    private fun chatWith(from: TokenPairDto, to: TokenPairDto, text: String): String = runBlocking {
        // Only creating the conversation would leave it without text; the message sent next gives
        // the list the line that tests look for before opening the chat.
        val c = api.chatCreateConversation(from.accessToken, to.user.id)
        // A fresh random UUID string for each send, so two calls never reuse the same value.
        api.chatSendMessage(from.accessToken, c.id, UUID.randomUUID().toString(), text)
        c.id
    }

    private fun openChats(t: TokenPairDto) {
        // Terms are accepted for t before the activity starts, and the Chats tab is pressed only
        // once the signed-in app is up.
        acceptTerms(t)
        scenario = launchSignedIn(t)
        press("Chats")
    }


    /**
     * Opens the overflow menu behind the "Más opciones" icon and picks item from it.
     */
    private fun rowMenu(item: String) {
        pressIcon("Más opciones")
        press(item)
    }

    /**
     * Reads Ana's membership row as the server stores it, holding the archived, pinned and muted
     * flags. The !! make a missing conversation or member fail the test outright.
     */
    private fun member(userId: String, conversationId: String) = server.state.tx { chat.conversations[conversationId]!!.members[userId]!! }

    // ---- List and open conversations ----

    @Test
    fun chatsTabListsConversationsAndOpensOneWithItsMessages() {
        // Ana only receives here: Beto writes before the app opens, so the text must come from the
        // server, first in the list and then inside the conversation.
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        chatWith(beto, ana, "Hola Ana, ¿vienes mañana?")
        openChats(ana)
        see("Hola Ana, ¿vienes mañana?")
        press("Beto Rojas")
        // The hint of the message input marks that the conversation screen is open.
        see("Escribe un mensaje")
        see("Hola Ana, ¿vienes mañana?")
    }

    @Test
    fun notificationTapOpensItsConversation() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        val id = chatWith(beto, ana, "Te llamo luego")
        acceptTerms(ana)
        saveSession(ana)
        // Launched straight into MainActivity with the open_chat and conversation_id extras
        // instead of going through the tab. saveSession comes first so that the app starts signed
        // in.
        scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra("open_chat", true).putExtra("conversation_id", id),
        )
        see("Escribe un mensaje")
        see("Te llamo luego")
    }

    // ---- Archive, pin, mute ----

    @Test
    fun archivedChatLeavesTheListAndShowsInTheArchivedView() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        val id = chatWith(beto, ana, "Archívame")
        openChats(ana)
        see("Archívame")
        rowMenu("Archivar")
        gone("Archívame")
        // The row leaving the list is also checked on the server: archiving is stored on Ana's own
        // membership.
        assertTrue(member(ana.user.id, id).archived)
        press("Archivados")
        see("Archívame")
        see("Volver a activos")
    }

    @Test
    fun pinAndMuteAChatFromItsMenu() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        val id = chatWith(beto, ana, "Fíjame")
        openChats(ana)
        see("Fíjame")
        rowMenu("Fijar")
        // Pin and mute show as marks before the last message line, so the whole text is matched:
        // "📌 · Fíjame", and then "📌 🔕 · Fíjame" once the chat is muted.
        see("📌 · Fíjame")
        rowMenu("Silenciar")
        see("📌 🔕 · Fíjame")
        member(ana.user.id, id).let { assertTrue(it.pinned && it.muted) }
        // The menu of a muted chat offers "Activar sonido" where "Silenciar" was. Unmuting leaves
        // the pin in place.
        rowMenu("Activar sonido")
        see("📌 · Fíjame")
        assertTrue(!member(ana.user.id, id).muted)
    }

    // ---- Search ----

    @Test
    fun searchFindsAMessageAndOpensItsChatAtIt() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        val id = chatWith(beto, ana, "La reunión es el jueves")
        // Messages 2 to 47 follow the first one, 47 in all, which puts the searched message well
        // behind the newest ones.
        runBlocking { (2..47).forEach { api.chatSendMessage(beto.accessToken, id, UUID.randomUUID().toString(), "Mensaje $it") } }
        openChats(ana)
        see("Mensaje 47")
        fill("Buscar chats", "jueves")
        // The "Mensajes" section shows that the query matched message text and not only chat
        // names.
        see("Mensajes")
        press("La reunión es el jueves")
        see("Escribe un mensaje")
        // The hit is older than the first page of 30: older pages load until it is there, and the chat shows it.
        see("La reunión es el jueves")
        // A node can exist without being on screen; assertIsDisplayed also requires the message to
        // lie within the visible area after the jump.
        rule.onNodeWithText("La reunión es el jueves").assertIsDisplayed()
    }

    // ---- Contacts and alias ----

    @Test
    fun contactOpensADirectChat() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        openChats(ana)
        press("Contactos")
        press("Beto Rojas")
        see("Escribe un mensaje")
        // No conversation existed before the tap, so pressing the contact is what created the
        // direct chat on the server.
        assertTrue(server.state.tx { chat.directBetween(ana.user.id, beto.user.id) } != null)
    }

    // ---- Requests ----

    @Test
    fun findAUserAndSendAContactRequest() {
        val ana = seedUser()
        val beto = beto()
        openChats(ana)
        press("Solicitudes")
        fill("Buscar personas por nombre, correo o teléfono", "beto")
        press("Buscar")
        press("Agregar")
        see("Solicitud enviada")
        // single() fails unless exactly one incoming request reached Beto, and that request must
        // carry Ana's id.
        val request = runBlocking { api.chatRequests(beto.accessToken) }.incoming.single()
        assertEquals(ana.user.id, request.user.id)
    }

    @Test
    fun acceptAnIncomingRequestMakesAContact() {
        val ana = seedUser()
        val beto = beto()
        runBlocking { api.chatSendRequest(beto.accessToken, ana.user.id) }
        openChats(ana)
        see("Solicitudes (1)")
        press("Solicitudes (1)")
        press("Aceptar")
        // Waits until Beto's contact list holds Ana, so the acceptance has reached the server
        // before the Contactos screen is checked.
        waitFor { runBlocking { api.chatContacts(beto.accessToken) }.any { it.id == ana.user.id } }
        press("Contactos")
        see("Beto Rojas")
    }

    @Test
    fun rejectedRequestLeavesNoContactAndNothingPending() {
        val ana = seedUser()
        val beto = beto()
        runBlocking { api.chatSendRequest(beto.accessToken, ana.user.id) }
        openChats(ana)
        press("Solicitudes (1)")
        press("Rechazar")
        see("No tienes solicitudes pendientes.")
        runBlocking {
            // Rejecting clears the request on the sender's side too: Beto has nothing outgoing and
            // no new contact.
            assertTrue(api.chatRequests(beto.accessToken).outgoing.isEmpty())
            assertTrue(api.chatContacts(beto.accessToken).isEmpty())
        }
    }

    @Test
    fun cancelAnOutgoingRequest() {
        val ana = seedUser()
        val beto = beto()
        // Here Ana is the sender, so the request shows as "Solicitud enviada" with a Cancelar
        // action.
        runBlocking { api.chatSendRequest(ana.accessToken, beto.user.id) }
        openChats(ana)
        press("Solicitudes")
        see("Solicitud enviada")
        press("Cancelar")
        see("No tienes solicitudes pendientes.")
        assertTrue(runBlocking { api.chatRequests(beto.accessToken) }.incoming.isEmpty())
    }

    // ---- Groups ----

    /** A group of [owner]'s and an invite code to it. */
    private fun groupWithCode(owner: TokenPairDto): Pair<String, String> = runBlocking {
        // Created with an empty member list, so only the owner is in it until someone joins with
        // the code.
        val group = api.chatCreateGroup(owner.accessToken, "Vecinos", emptyList())
        group.id to api.chatCreateGroupInvite(owner.accessToken, group.id).code
    }

    // ---- A minor without a guardian invites one ----

    @Test
    fun aMinorInvitesAGuardianFromTheChatsTab() {
        // A 2012 birth date makes Luz a minor, which brings up the guardian invite on the chats
        // tab.
        val luz = seedUser(email = "luz.mamani@example.pe", phone = "+51911222333", firstName = "Luz", lastName = "Mamani",
            birthDate = "2012-03-01")
        openChats(luz)
        press("Invita a tu tutor")
        fill("Teléfono o correo del tutor", "987 650 001")
        tapTop("Enviar código")
        see("Código enviado a tu tutor")
        // The phone typed with spaces, "987 650 001", is stored as "+51987650001": the spaces are
        // dropped and the prefix is added.
        assertEquals("+51987650001", server.state.tx { server.state.guardians.links.single { it.minorId == luz.user.id }.contact })
    }

    // ---- Notices ----

    @Test
    fun aNewNotificationShowsInTheBanner() {
        val ana = seedUser()
        val beto = beto()
        openChats(ana)
        see("Solicitudes")
        // The request is sent only after the tab is on screen, so the banner has to arrive while
        // the app is already running.
        runBlocking { api.chatSendRequest(beto.accessToken, ana.user.id) }
        see("Nueva solicitud: Beto Rojas quiere ser tu contacto")
        see("Solicitudes (1)")
        assertTrue(runBlocking { api.chatNotifications(ana.accessToken, true) }.isEmpty())
    }

    @Test
    fun contactAliasIsSavedAndShown() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        openChats(ana)
        press("Contactos")
        press("Editar alias")
        fill("Alias del contacto", "Primo Beto")
        press("Guardar")
        see("Alias actualizado")
        see("Primo Beto")
        // The alias is stored in Ana's contact map under Beto's id.
        assertEquals("Primo Beto", server.state.tx { chat.contacts[ana.user.id]!![beto.user.id] })
    }

    @Test
    fun joinAGroupByCodeAsAContactOfItsOwner() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        val (id, code) = groupWithCode(beto)
        openChats(ana)
        press("Unirse a un grupo")
        // A code shorter than 8 characters can't be sent.
        fill("Código", code.take(7).lowercase())
        // Seven lower-case characters are typed, and Entrar must stay disabled at that length.
        tick()
        rule.onNodeWithText("Entrar").assertIsNotEnabled()
        // Appends the rest of the code in lower case to the same field, completing it, so a
        // lower-case code is accepted.
        rule.onNodeWithText(code.take(7).lowercase()).performTextInput(code.drop(7).lowercase())
        press("Entrar")
        // "2 miembros" means the owner and Ana: being a contact of the owner lets her in at once,
        // without a request.
        see("2 miembros")
        assertTrue(ana.user.id in server.state.tx { chat.conversations[id]!!.members.keys })
    }

    @Test
    fun joinByCodeWithoutKnowingTheOwnerLeavesAPendingRequest() {
        val ana = seedUser()
        val beto = beto()
        val (id, code) = groupWithCode(beto)
        openChats(ana)
        press("Unirse a un grupo")
        fill("Código", code)
        press("Entrar")
        see("Solicitud enviada; espera aprobación")
        server.state.tx {
            assertTrue(ana.user.id !in chat.conversations[id]!!.members)
            // Ana, who is not a contact of Beto, is left out of the members, and exactly one
            // pending join request with her id is stored.
            assertEquals(ana.user.id, chat.joinRequests.values.single { it.status == "pending" }.userId)
        }
        // The owner is told of the request through a notification of kind group_join_request.
        assertTrue(runBlocking { api.chatNotifications(beto.accessToken, true) }.any { it.kind == "group_join_request" })
    }

    @Test
    fun createAGroupWithAContact() {
        val ana = seedUser()
        val beto = beto()
        contacts(beto, ana)
        openChats(ana)
        press("Nuevo grupo")
        fill("Nombre del grupo", "Promo 2010")
        // Tapping the contact selects him as a member before Crear is pressed.
        press("Beto Rojas")
        press("Crear")
        see("2 miembros")
        val group = server.state.tx { chat.conversations.values.single { it.kind == "group" } }
        assertEquals("Promo 2010", group.title)
        assertEquals(setOf(ana.user.id, beto.user.id), group.members.keys)
        // The creator becomes the owner, and the chosen contact is the only other member.
        assertEquals("owner", group.members[ana.user.id]!!.role)
    }
}
