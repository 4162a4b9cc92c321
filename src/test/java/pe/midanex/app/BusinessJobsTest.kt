/*
 * Drives the business directory, the order chat and the courier flows end to end through
 * MainActivity under Robolectric, with three seeded accounts acting as buyer, seller and courier.
 * Each test first sets up server state directly through `api` using the shop, order and affiliate
 * helpers. It then signs one account in with openNegocios and works the UI with the see, tap, type
 * and gone helpers. Assertions read the result back through the same `api`, so each UI action is
 * checked both on screen and on the server. openNegocios sets the LATENCY system property, and the
 * @After hook noLatency clears it so it does not carry into the next test.
 */
package pe.midanex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.data.BizCreateBody
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderInput
import pe.midanex.app.data.BizOrderMessageInput
import pe.midanex.app.data.BizPatchBody
import pe.midanex.app.data.BizProductInput
import pe.midanex.app.data.TokenPairDto

/**
 * Businesses, orders and couriers from the home tile "Negocios", through MainActivity against
 * the stand-in server, with a buyer (Ana), a seller (Luis) and a courier (Rosa), plus the branches they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class BusinessJobsTest : JobsTest() {
    /**
     * Seeded with seedUser's defaults; openNegocios assumes this account's display name unless
     * another is passed, so the other accounts must always pass their own name.
     */
    private val buyer = seedUser()
    /**
     * Owns every business that shop creates unless another owner is given, and is the account
     * affiliate acts as, so affiliate only works on this account's businesses.
     */
    private val seller = seedUser("luis@example.pe", SELLER_PHONE, "Luis", "Rojas")
    /**
     * Its phone is COURIER_PHONE, which is how the seller affiliates this account by phone and
     * later assigns it to an order.
     */
    private val courier = seedUser("rosa@example.pe", COURIER_PHONE, "Rosa", "Huamán")

    // ---- The buyer ----

    @Test
    fun browseAndSearchTheBusinessesOfMyDistrictWithItsAds() {
        shop("Panadería Rosa")
        shop("Ferretería Sol")
        // The third shop is in another district, so the directory opened below must list the two
        // Miraflores shops and not this one.
        shop("Bodega del Puerto", district = "Callao")
        openNegocios(buyer)
        see("¿Tienes un negocio? Publícalo gratis en «Mi negocio».")
        see("Panadería Rosa")
        see("Ferretería Sol")
        rule.onNodeWithText("Bodega del Puerto").assertDoesNotExist()
        // The search "pan" matches only the bakery's name, so the hardware shop must leave the
        // list while the bakery stays.
        type("Buscar por nombre o bolsillo", "pan")
        gone("Ferretería Sol")
        see("Panadería Rosa")
    }

    @Test
    fun businessDetailShowsItsProductsAndDataSheetAndTakesAReport() {
        // Prices are in céntimos, so 50 is shown as S/ 0.50.
        shop("Panadería Rosa", products = listOf("Pan francés" to 50L))
        openNegocios(buyer)
        tap("Panadería Rosa")
        see("Pan francés")
        see("S/ 0.50")
        tap("Datos del negocio")
        // The address comes from shop(), which gives every business this same address.
        see("Av. Larco 123")
        tap("Cerrar")
        tap("Reportar negocio")
        type("Motivo del reporte", "Vende productos vencidos")
        tap("Enviar reporte")
        see("Reporte enviado. Gracias por avisarnos.")
    }

    @Test
    fun buyingAProductPaysAndOpensTheOrderChatWithItsNote() {
        val shop = shop("Panadería Rosa", products = listOf("Pan francés" to 50L))
        openNegocios(buyer)
        tap("Panadería Rosa")
        tap("Pan francés")
        tap("Comprar")
        tap("Pagar y avisar al vendedor")
        // The order note is built by the app from the product name and its formatted price; the
        // assertion below checks the same text on the server.
        see("Pedido: Quiero: Pan francés · S/ 0.50")
        type("Mensaje", "¿Tienen delivery?")
        tap("Enviar")
        see("Cliente: ¿Tienen delivery?")
        // Read back as the seller; single() fails the test if the purchase created no order or
        // more than one.
        val order = runBlocking { api.bizBusinessOrders(seller.accessToken, shop.id) }.single()
        assertEquals("Quiero: Pan francés · S/ 0.50", order.note)
        assertEquals(listOf("¿Tienen delivery?"), runBlocking { api.bizOrderMessages(seller.accessToken, order.id) }.map { it.body })
    }

    @Test
    fun chatWithABusinessOpensADirectChatWithItsOwner() {
        shop("Panadería Rosa")
        openNegocios(buyer)
        tap("Panadería Rosa")
        tap("Chatear")
        see("Tu chat con el negocio está en Chats.")
        // Only the server side is checked: within ten seconds, the buyer's conversation list must
        // hold a chat whose peer is the seller.
        waitFor(10_000) { runBlocking { api.chatConversations(buyer.accessToken, false) }.any { it.peer.id == seller.user.id } }
    }

    @Test
    fun myOrdersListsTheOrdersIPlacedAndOpensTheirChat() {
        // The order is placed through the API, so this test covers only listing an order and
        // opening its chat.
        order(shop("Panadería Rosa"), "3 empanadas")
        openNegocios(buyer)
        tap("Mis pedidos")
        see("3 empanadas")
        tap("3 empanadas")
        see("Pedido: 3 empanadas")
    }

    // ---- The order chat ----

    @Test
    fun sellerAnswersInTheOrderChatAsksToCloseAndAssignsACourier() {
        val order = order(shop("Panadería Rosa"), "2 panes")
        // A buyer message is seeded so the seller's chat has something to show. The courier is
        // affiliated up front so the assign dialog has a phone to pick.
        runBlocking { api.bizSendOrderMessage(buyer.accessToken, order.id, BizOrderMessageInput("¿A qué hora?")) }
        affiliate(order.businessId, COURIER_PHONE)
        openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        tap("Pedidos recibidos")
        tap("2 panes")
        see("Cliente: ¿A qué hora?")
        type("Mensaje", "A las 5")
        tap("Enviar")
        see("Negocio: A las 5")
        tap("Pedir cierre")
        // Each seller action is confirmed on the server by polling serverOrder, which reads the
        // order with the buyer's token.
        waitFor(10_000) { serverOrder(order).closeRequested }
        tap("Asignar repartidor")
        tap(COURIER_PHONE)
        waitFor(10_000) { serverOrder(order).courierUserId == courier.user.id }
    }

    @Test
    fun buyerAcceptsTheCloseAndTheOrderIsClosed() {
        val order = order(shop("Panadería Rosa"), "2 panes")
        // The close request is made through the API, so the buyer sees the accept and reject
        // buttons as soon as the order chat opens.
        runBlocking { api.bizCloseRequest(seller.accessToken, order.id) }
        openNegocios(buyer)
        tap("Mis pedidos")
        tap("2 panes")
        tap("Aceptar cierre")
        see("Pedido cerrado.")
        assertEquals("closed", serverOrder(order).status)
    }

    @Test
    fun aRejectedCloseVoteKeepsTheOrderOpen() {
        val order = order(shop("Panadería Rosa"), "2 panes")
        runBlocking { api.bizCloseRequest(seller.accessToken, order.id) }
        openNegocios(buyer)
        tap("Mis pedidos")
        tap("2 panes")
        tap("Rechazar cierre")
        gone("Aceptar cierre")
        see("Enviar")
        // After a rejection the order must still be open on the server and closeRequested must be
        // reset to false.
        serverOrder(order).let { assertEquals("open", it.status); assertTrue(!it.closeRequested) }
    }

    // ---- The seller ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun publishMyBusinessWithLogoHoursDeliveryAndPayment() {
        val scenario = openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        type("Nombre", "Bodega Don Pepe")
        type("Dirección", "Jr. Unión 45")
        tap("Poner logo")
        pickImage(scenario)
        see("Cambiar logo")
        tap("Horario y entrega")
        type("Abre", "08:00")
        type("Cierra", "20:00")
        tap("Delivery")
        // Five soles is stored as 500 céntimos, checked below.
        type("Costo de delivery (S/)", "5")
        tap("Formas de pago")
        type("Yape", "987000111")
        tap("Publicar (aparece en el directorio)")
        see("Guardar cambios")
        val mine = runBlocking { api.bizMine(seller.accessToken) }.single()
        // No district is typed in the form, yet the stored business is expected in Miraflores.
        assertEquals(listOf("Bodega Don Pepe", "Miraflores", "Jr. Unión 45", "08:00", "20:00", "delivery", "987000111"),
            listOf(mine.name, mine.district, mine.address, mine.openTime, mine.closeTime, mine.deliveryMode, mine.yape))
        assertEquals(500L, mine.deliveryFeeMinor)
        assertTrue(mine.logoUrl != null)
    }

    @Test
    fun editingTheDeliveryFeeKeepsItToTheCent() {
        val shop = shop("Panadería Rosa")
        // Starts from a nonzero fee of 350 céntimos (S/ 3.50), so the replacement below is a real
        // change.
        runBlocking { api.bizPatch(seller.accessToken, shop.id, BizPatchBody(deliveryMode = "both", deliveryFeeCents = 350)) }
        openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        tap("Horario y entrega")
        // The new value uses a comma as its decimal separator. The poll below expects exactly 29
        // céntimos, so S/ 0,29 must be parsed without losing a cent.
        shown("Costo de delivery (S/)").performTextReplacement("0,29")
        tap("Guardar cambios")
        waitFor(10_000) { runBlocking { api.bizGet(seller.accessToken, shop.id) }.deliveryFeeMinor == 29L }
    }

    @Test
    fun closingMyBusinessTakesItOutOfTheDirectory() {
        val shop = shop("Panadería Rosa")
        openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        see("Abierto")
        // The open/closed switch is taken as the last toggleable node on the screen and scrolled
        // into view before the click. Adding another toggle after it would change which node is
        // clicked.
        rule.onAllNodes(isToggleable()).onLast().scrolledTo().performClick()
        waitFor(10_000) { !runBlocking { api.bizGet(seller.accessToken, shop.id) }.isOpen }
        // Besides the flag, a closed business must also be missing from the buyer's district
        // listing.
        assertTrue(runBlocking { api.bizList(buyer.accessToken, "Miraflores") }.isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addAProductWithPhotoThenDeleteIt() {
        val shop = shop("Panadería Rosa")
        val scenario = openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        // The label carries the product count, which is 0 for a freshly created shop.
        tap("Productos (0)")
        type("Producto", "Queque")
        // "12.5" with a dot is stored as 1250 céntimos and shown as S/ 12.50.
        type("Precio", "12.5")
        tap("Foto (opcional)")
        pickImage(scenario)
        see("Cambiar foto")
        tap("Agregar producto")
        see("S/ 12.50")
        val product = runBlocking { api.bizProducts(seller.accessToken, shop.id) }.single()
        assertEquals("Queque" to 1250L, product.name to product.priceMinor)
        assertTrue(product.photoUrl != null)
        // ✖ is the delete control on the only product row; the poll confirms the server list
        // empties.
        tap("✖")
        waitFor(10_000) { runBlocking { api.bizProducts(seller.accessToken, shop.id) }.isEmpty() }
    }

    @Test
    fun ordersReceivedListsTheOrdersOfMyBusiness() {
        val shop = shop("Panadería Rosa")
        order(shop, "2 panes")
        // A second shop owned by the courier, with its own order, checks that the seller sees only
        // orders for the seller's own businesses.
        order(shop("Ferretería Sol", owner = courier), "1 martillo")
        openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        tap("Pedidos recibidos")
        see("2 panes")
        rule.onNodeWithText("1 martillo").assertDoesNotExist()
    }

    @Test
    fun affiliateACourierByPhoneThenRevokeIt() {
        val shop = shop("Panadería Rosa")
        openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        tap("Repartidores")
        type("Celular del repartidor (+51...)", COURIER_PHONE)
        tap("Afiliar")
        see(COURIER_PHONE)
        see("Con cuenta en Maki")
        // The server links the affiliated phone to the courier's account id.
        assertEquals(courier.user.id, runBlocking { api.bizCouriers(seller.accessToken, shop.id) }.single().courierUserId)
        tap("Revocar")
        see("Aún no tienes repartidores.")
        assertTrue(runBlocking { api.bizCouriers(seller.accessToken, shop.id) }.isEmpty())
    }

    @Test
    fun aCourierPhoneWithNoAccountIsKeptButCannotBeAssigned() {
        val order = order(shop("Panadería Rosa"), "2 panes")
        // This phone belongs to no seeded account, so it is stored without a user and cannot be
        // offered for assignment.
        affiliate(order.businessId, "+51933333333")
        openNegocios(seller, "Luis Rojas")
        tap("Mi negocio")
        tap("Repartidores")
        see("Sin cuenta en Maki todavía")
        // The last "Volver" node is used to leave the couriers screen and reach "Pedidos
        // recibidos".
        rule.onAllNodesWithContentDescription("Volver").onLast().performClick()
        tap("Pedidos recibidos")
        tap("2 panes")
        tap("Asignar repartidor")
        see("No hay repartidores con cuenta para asignar. Afílialos en «Mi negocio → Repartidores».")
    }

    // ---- The courier ----

    @Test
    fun myDeliveriesMarksAnAssignedOrderOnTheWayThenDelivered() {
        val order = order(shop("Panadería Rosa"), "2 panes")
        affiliate(order.businessId, COURIER_PHONE)
        // Assigned through the API as the seller, so the courier's list already holds the order
        // when it opens.
        runBlocking { api.bizAssignCourier(seller.accessToken, order.id, courier.user.id) }
        openNegocios(courier, "Rosa Huamán")
        tap("Mis entregas")
        // The delivery state is shown raw. It reads "pendiente" before any update, then the server
        // values on_the_way and delivered, while the order status stays open throughout.
        see("Estado: open · entrega: pendiente")
        tap("En camino")
        see("Estado: open · entrega: on_the_way")
        tap("Entregado")
        see("Estado: open · entrega: delivered")
        assertEquals("delivered", serverOrder(order).deliveryStatus)
    }

    // ---- helpers ----

    /** A business of [owner] in [district], with its [products] (name to price in céntimos). */
    private fun shop(
        name: String,
        district: String = "Miraflores",
        owner: TokenPairDto = seller,
        products: List<Pair<String, Long>> = emptyList(),
    ): BizBusinessDto = runBlocking {
        // Every shop is of kind "local" at the same address; products are added one at a time
        // after creation, with the owner's token.
        api.bizCreate(owner.accessToken, BizCreateBody("local", name, district = district, address = "Av. Larco 123")).also { b ->
            products.forEach { (product, price) -> api.bizAddProduct(owner.accessToken, b.id, BizProductInput(product, price)) }
        }
    }

    /**
     * Orders are always placed with the buyer's token.
     */
    private fun order(shop: BizBusinessDto, note: String): BizOrderDto =
        runBlocking { api.bizCreateOrder(buyer.accessToken, shop.id, BizOrderInput(note)) }

    private fun affiliate(businessId: String, phone: String) {
        // Always acts as the seller, so businessId must be a business the seller owns.
        runBlocking { api.bizAddCourier(seller.accessToken, businessId, phone) }
    }

    /**
     * Reads the order back with the buyer's token; the tests use it to check state changes made by
     * either side.
     */
    private fun serverOrder(order: BizOrderDto): BizOrderDto = runBlocking { api.bizOrder(buyer.accessToken, order.id) }

    /** Starts signed in as [t] and opens the home tile; from here the server answers with a network's delay. */
    private fun openNegocios(t: TokenPairDto, name: String = "Ana Quispe"): ActivityScenario<MainActivity> {
        // Set before launch; noLatency clears it after each test.
        System.setProperty(LATENCY, "0")
        acceptTerms(t) // no consent card over the tiles
        return launchSignedIn(t, name).also {
            see("Invitaciones", 30_000) // the app's settings are in (the drawer offers invitations): the tile opens
            tap("Negocios")
            see("Negocios locales")
        }
    }

    /** Answers the photo picker the app opened with a small red image. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>) {
        // A 64×48 PNG encoded in memory supplies the bytes of the picked file.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://pe.midanex.test/foto.png")
        // Registers the bytes for the content uri, so the app can read them through the content
        // resolver.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Answers the most recent activity started for a result with RESULT_OK and the uri.
            // The picker must already have been opened by the preceding tap, because there is no
            // pending start otherwise.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @After
    fun noLatency() {
        // Clears the property so later tests start without it.
        System.clearProperty(LATENCY)
    }

    private companion object {
        /**
         * Name of the system property that openNegocios sets and noLatency clears.
         */
        const val LATENCY = "maki.stub.bizLatencyMs"
        const val SELLER_PHONE = "+51911111111"
        const val COURIER_PHONE = "+51922222222"
    }
}
