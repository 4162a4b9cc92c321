// Stand-in for the app's backend API (the real server is not available here): local businesses (/v1/biz/...).
// Businesses by district with search, the owner's business (create, edit, open/close, logo through the uploads
// of Media.kt), products with photo, orders with a note and their chat, the close request and the buyer's vote,
// couriers affiliated by phone and assigned to orders, their deliveries, and reports. One shared state, so a
// buyer's order reaches the seller's inbox and an assigned order the courier's list.
// Ad slots stand in for the ad service: a few house ads per placement ("home", "district"), a null district
// meaning every district.
package pe.midanex.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.coroutines.delay
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class Business(
    val id: String,
    val ownerId: String,
    val type: String,
    var name: String,
    val district: String,
    var description: String? = null,
    var address: String? = null,
    var phone: String? = null,
    var account: String? = null,
    var cci: String? = null,
    var yape: String? = null,
    var emoji: String? = null,
    var logoKey: String? = null,
    var openTime: String? = null,
    var closeTime: String? = null,
    var deliveryMode: String = "pickup",
    var deliveryFeeMinor: Long = 0,
    var isOpen: Boolean = true,
    val createdAt: String = isoNow(),
)

class Product(val id: String, val businessId: String, val name: String, val priceMinor: Long, val photoKey: String?)

class Order(
    val id: String,
    val businessId: String,
    val buyerId: String,
    val note: String?,
    val createdAt: String = isoNow(),
    val expiresAt: String = isoAt(System.currentTimeMillis() + ORDER_TTL_MS),
    var status: String = "open",
    var closeRequested: Boolean = false,
    var closedAt: String? = null,
    var courierUserId: String? = null,
    var deliveryStatus: String? = null,
)

class OrderMessage(val id: String, val orderId: String, val senderId: String, val body: String, val createdAt: String = isoNow())

/** A courier of a business, known by phone; linked to the account holding that phone once there is one. */
class Courier(val id: String, val businessId: String, val phoneE164: String, var courierUserId: String?)

class BusinessReport(val businessId: String, val userId: String, val reason: String?, val createdAt: String = isoNow())

class AdSlot(val id: String, val placement: String, val district: String?, val title: String, val position: Int)

class BusinessState {
    val businesses = LinkedHashMap<String, Business>()
    val products = LinkedHashMap<String, Product>()
    val orders = LinkedHashMap<String, Order>()
    val messages = ArrayList<OrderMessage>()
    val couriers = LinkedHashMap<String, Courier>()
    val reports = ArrayList<BusinessReport>()
    val ads = listOf(
        AdSlot("ad-home-1", "home", null, "Negocios de tu distrito: pide y recoge cerca de casa.", 1),
        AdSlot("ad-district-1", "district", null, "¿Tienes un negocio? Publícalo gratis en «Mi negocio».", 1),
    )
}

private const val ORDER_TTL_MS = 48L * 60 * 60 * 1000
private val deliveryModes = setOf("pickup", "delivery", "both")
private val deliveryStates = setOf("on_the_way", "delivered")

@Serializable
data class BusinessOut(
    val id: String,
    @SerialName("user_id") val userId: String,
    val type: String,
    val name: String,
    val description: String?,
    val district: String,
    val address: String?,
    val phone: String?,
    val account: String?,
    val cci: String?,
    val yape: String?,
    val emoji: String?,
    @SerialName("logo_url") val logoUrl: String?,
    @SerialName("open_time") val openTime: String?,
    @SerialName("close_time") val closeTime: String?,
    @SerialName("delivery_mode") val deliveryMode: String,
    @SerialName("delivery_fee_minor") val deliveryFeeMinor: Long,
    @SerialName("is_open") val isOpen: Boolean,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class ProductOut(
    val id: String,
    val name: String,
    @SerialName("price_minor") val priceMinor: Long,
    val currency: String,
    @SerialName("photo_key") val photoKey: String?,
    @SerialName("photo_url") val photoUrl: String?,
)

@Serializable
data class OrderOut(
    val id: String,
    @SerialName("business_id") val businessId: String,
    @SerialName("buyer_user_id") val buyerUserId: String,
    val status: String,
    val note: String?,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("close_requested") val closeRequested: Boolean,
    @SerialName("closed_at") val closedAt: String?,
    @SerialName("courier_user_id") val courierUserId: String?,
    @SerialName("delivery_status") val deliveryStatus: String?,
)

@Serializable
data class OrderMessageOut(
    val id: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class CourierOut(
    val id: String,
    @SerialName("business_id") val businessId: String,
    @SerialName("phone_e164") val phoneE164: String,
    val status: String,
    @SerialName("courier_user_id") val courierUserId: String?,
)

@Serializable
data class AdSlotOut(val id: String, val placement: String, val district: String?, val title: String, val position: Int)

private fun Business.toOut(base: String) = BusinessOut(
    id, ownerId, type, name, description, district, address, phone, account, cci, yape, emoji,
    logoKey?.let { mediaUrl(base, it) }, openTime, closeTime, deliveryMode, deliveryFeeMinor, isOpen, createdAt,
)

private fun Product.toOut(base: String) = ProductOut(id, name, priceMinor, "PEN", photoKey, photoKey?.let { mediaUrl(base, it) })

private fun Order.toOut() = OrderOut(
    id, businessId, buyerId, status, note, createdAt, expiresAt, closeRequested, closedAt, courierUserId, deliveryStatus,
)

private fun OrderMessage.toOut() = OrderMessageOut(id, orderId, senderId, body, createdAt)

private fun String?.text(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

private fun StandInState.businessOf(id: String?): Business =
    business.businesses[id] ?: fail(HttpStatusCode.NotFound, "BUSINESS_NOT_FOUND", "No encontramos ese negocio.")

/** The business [id] when [user] owns it. */
private fun StandInState.ownBusiness(id: String?, user: User): Business =
    businessOf(id).also {
        if (it.ownerId != user.id) fail(HttpStatusCode.Forbidden, "NOT_OWNER", "Solo el dueño puede hacer esto.")
    }

/** The order [id] when [user] takes part in it: its buyer, the business owner or its courier. */
private fun StandInState.orderFor(id: String?, user: User): Order {
    val order = business.orders[id] ?: fail(HttpStatusCode.NotFound, "ORDER_NOT_FOUND", "No encontramos ese pedido.")
    val ownerId = business.businesses[order.businessId]?.ownerId
    if (user.id != order.buyerId && user.id != ownerId && user.id != order.courierUserId)
        fail(HttpStatusCode.Forbidden, "NOT_IN_ORDER", "Este pedido no es tuyo.")
    return order
}

private fun Order.requireOpen() {
    if (status == "closed") fail(HttpStatusCode.Conflict, "ORDER_CLOSED", "El pedido ya está cerrado.")
}

/** A courier's phone that has an account by now is linked to it. */
private fun StandInState.courierOut(c: Courier): CourierOut {
    if (c.courierUserId == null) c.courierUserId = userByPhone(c.phoneE164)?.id
    return CourierOut(c.id, c.businessId, c.phoneE164, if (c.courierUserId != null) "active" else "pending", c.courierUserId)
}

/** A logo or product photo: an upload of [user] that reached the server. */
private fun StandInState.imageKey(key: String?, user: User): String? = key.text()?.also { ownedUpload(it, user.id) }

/**
 * Replies wait maki.stub.bizLatencyMs (default none), as over a network. Under Robolectric a reply that comes back
 * within a few milliseconds can land while a dialog composes its first frame, and that frame keeps the old value;
 * a test that opens dialogs sets a latency.
 */
private val Latency = createRouteScopedPlugin("BizLatency") {
    onCall { propLong("maki.stub.bizLatencyMs", 0).takeIf { it > 0 }?.let { delay(it) } }
}

fun Route.businessRoutes(state: StandInState) = route("/v1/biz") {
    install(Latency)
    val biz = state.business

    // Query: placement, district (optional).
    get("/ads") {
        call.requireAuth(state)
        val placement = call.request.queryParameters["placement"]
        val district = call.request.queryParameters["district"].text()
        val out = biz.ads.filter { ad ->
            ad.placement == placement && (ad.district == null || ad.district.equals(district, ignoreCase = true))
        }.map { AdSlotOut(it.id, it.placement, it.district, it.title, it.position) }
        call.respond(out)
    }

    // The open businesses of a district; q matches the name, description or type. Query: limit, offset, q.
    get("/districts/{district}/businesses") {
        call.requireAuth(state)
        // The app form-encodes the district, so a space comes as "+".
        val district = call.parameters["district"].orEmpty().replace('+', ' ').trim()
        val q = call.request.queryParameters["q"].text()
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val offset = call.request.queryParameters["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val out = state.tx {
            biz.businesses.values.filter { b ->
                b.isOpen && b.district.equals(district, ignoreCase = true) &&
                    (q == null || listOfNotNull(b.name, b.description, b.type).any { it.contains(q, ignoreCase = true) })
            }.drop(offset).take(limit).map { it.toOut(call.publicBase()) }
        }
        call.respond(out)
    }

    get("/businesses/mine") {
        val auth = call.requireAuth(state)
        call.respond(state.tx { biz.businesses.values.filter { it.ownerId == auth.user.id }.map { it.toOut(call.publicBase()) } })
    }

    get("/businesses/{id}") {
        call.requireAuth(state)
        call.respond(state.tx { state.businessOf(call.parameters["id"]).toOut(call.publicBase()) })
    }

    // Body: type, name, district, description?, address?, phone?, account?, cci?, yape?, emoji?.
    post("/businesses") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val name = b.str("name").text() ?: badRequest("INVALID_NAME", "Escribe el nombre del negocio.")
        val district = b.str("district").text() ?: badRequest("INVALID_DISTRICT", "Elige el distrito del negocio.")
        val out = state.tx {
            val business = Business(
                state.newId(), auth.user.id, b.str("type").text() ?: "local", name, district,
                b.str("description").text(), b.str("address").text(), b.str("phone").text(), b.str("account").text(),
                b.str("cci").text(), b.str("yape").text(), b.str("emoji").text(),
            )
            biz.businesses[business.id] = business
            business.toOut(call.publicBase())
        }
        call.respond(HttpStatusCode.Created, out)
    }

    // Body: any of name, description, address, phone, account, cci, yape, emoji, logo_key, open_time,
    // close_time, delivery_mode, delivery_fee_minor, is_open; a field left out or null stays as it is.
    patch("/businesses/{id}") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val mode = b.str("delivery_mode")?.trim()
        if (mode != null && mode !in deliveryModes) badRequest("INVALID_DELIVERY_MODE", "Elige recojo, delivery o ambos.")
        val fee = b.long("delivery_fee_minor")
        if (fee != null && fee < 0) badRequest("INVALID_FEE", "El costo de delivery no puede ser negativo.")
        if (b.str("name")?.isBlank() == true) badRequest("INVALID_NAME", "Escribe el nombre del negocio.")
        val out = state.tx {
            val business = state.ownBusiness(call.parameters["id"], auth.user)
            state.imageKey(b.str("logo_key"), auth.user)?.let { business.logoKey = it }
            business.apply {
                b.str("name").text()?.let { name = it }
                b.str("description").text()?.let { description = it }
                b.str("address").text()?.let { address = it }
                b.str("phone").text()?.let { phone = it }
                b.str("account").text()?.let { account = it }
                b.str("cci").text()?.let { cci = it }
                b.str("yape").text()?.let { yape = it }
                b.str("emoji").text()?.let { emoji = it }
                b.str("open_time").text()?.let { openTime = it }
                b.str("close_time").text()?.let { closeTime = it }
                mode?.let { deliveryMode = it }
                fee?.let { deliveryFeeMinor = it }
                b.bool("is_open")?.let { isOpen = it }
            }
            business.toOut(call.publicBase())
        }
        call.respond(out)
    }

    // Body: { reason? }.
    post("/businesses/{id}/report") {
        val auth = call.requireAuth(state)
        val reason = call.jsonBody().str("reason").text()
        state.tx { biz.reports += BusinessReport(state.businessOf(call.parameters["id"]).id, auth.user.id, reason) }
        call.respond(HttpStatusCode.NoContent)
    }

    // ---- products ----

    get("/businesses/{id}/products") {
        call.requireAuth(state)
        val out = state.tx {
            val business = state.businessOf(call.parameters["id"])
            biz.products.values.filter { it.businessId == business.id }.map { it.toOut(call.publicBase()) }
        }
        call.respond(out)
    }

    // Body: name, price_minor (default 0), photo_key?.
    post("/businesses/{id}/products") {
        val auth = call.requireAuth(state)
        val b = call.jsonBody()
        val name = b.str("name").text() ?: badRequest("INVALID_NAME", "Escribe el nombre del producto.")
        val price = b.long("price_minor") ?: 0
        if (price < 0) badRequest("INVALID_PRICE", "El precio no puede ser negativo.")
        val out = state.tx {
            val business = state.ownBusiness(call.parameters["id"], auth.user)
            val product = Product(state.newId(), business.id, name, price, state.imageKey(b.str("photo_key"), auth.user))
            biz.products[product.id] = product
            product.toOut(call.publicBase())
        }
        call.respond(HttpStatusCode.Created, out)
    }

    delete("/products/{id}") {
        val auth = call.requireAuth(state)
        state.tx {
            val product = biz.products[call.parameters["id"]]
                ?: fail(HttpStatusCode.NotFound, "PRODUCT_NOT_FOUND", "No encontramos ese producto.")
            state.ownBusiness(product.businessId, auth.user)
            biz.products.remove(product.id)
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // ---- orders and their chat ----

    // Body: { note? }. A closed business takes no orders.
    post("/businesses/{id}/orders") {
        val auth = call.requireAuth(state)
        val note = call.jsonBody().str("note").text()
        val out = state.tx {
            val business = state.businessOf(call.parameters["id"])
            if (!business.isOpen) fail(HttpStatusCode.Conflict, "BUSINESS_CLOSED", "Este negocio está cerrado por ahora.")
            val order = Order(state.newId(), business.id, auth.user.id, note)
            biz.orders[order.id] = order
            order.toOut()
        }
        call.respond(HttpStatusCode.Created, out)
    }

    get("/orders/mine") {
        val auth = call.requireAuth(state)
        call.respond(state.tx { biz.orders.values.filter { it.buyerId == auth.user.id }.reversed().map { it.toOut() } })
    }

    get("/businesses/{id}/orders") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val business = state.ownBusiness(call.parameters["id"], auth.user)
            biz.orders.values.filter { it.businessId == business.id }.reversed().map { it.toOut() }
        }
        call.respond(out)
    }

    get("/orders/{id}") {
        val auth = call.requireAuth(state)
        call.respond(state.tx { state.orderFor(call.parameters["id"], auth.user).toOut() })
    }

    get("/orders/{id}/messages") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val order = state.orderFor(call.parameters["id"], auth.user)
            biz.messages.filter { it.orderId == order.id }.map { it.toOut() }
        }
        call.respond(out)
    }

    // Body: { body }. Only while the order is open.
    post("/orders/{id}/messages") {
        val auth = call.requireAuth(state)
        val text = call.jsonBody().str("body").text() ?: badRequest("EMPTY_MESSAGE", "Escribe un mensaje.")
        val out = state.tx {
            val order = state.orderFor(call.parameters["id"], auth.user)
            order.requireOpen()
            OrderMessage(state.newId(), order.id, auth.user.id, text).also { biz.messages += it }.toOut()
        }
        call.respond(HttpStatusCode.Created, out)
    }

    // The seller asks to close the order; the buyer answers with a vote.
    post("/orders/{id}/close-request") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val order = state.orderFor(call.parameters["id"], auth.user)
            state.ownBusiness(order.businessId, auth.user)
            order.requireOpen()
            order.closeRequested = true
            order.toOut()
        }
        call.respond(out)
    }

    // Body: { accept }. Accepting closes the order; rejecting drops the request and the order goes on.
    post("/orders/{id}/close-vote") {
        val auth = call.requireAuth(state)
        val accept = call.jsonBody().bool("accept") ?: badRequest("MISSING_ACCEPT", "Indica si aceptas el cierre (accept).")
        val out = state.tx {
            val order = state.orderFor(call.parameters["id"], auth.user)
            if (order.buyerId != auth.user.id) fail(HttpStatusCode.Forbidden, "NOT_BUYER", "Solo el cliente vota el cierre.")
            order.requireOpen()
            if (!order.closeRequested) fail(HttpStatusCode.Conflict, "NO_CLOSE_REQUEST", "El negocio no pidió cerrar el pedido.")
            order.closeRequested = false
            if (accept) {
                order.status = "closed"
                order.closedAt = isoNow()
            }
            order.toOut()
        }
        call.respond(out)
    }

    // ---- couriers and deliveries ----

    get("/businesses/{id}/couriers") {
        val auth = call.requireAuth(state)
        val out = state.tx {
            val business = state.ownBusiness(call.parameters["id"], auth.user)
            biz.couriers.values.filter { it.businessId == business.id }.map { state.courierOut(it) }
        }
        call.respond(out)
    }

    // Body: { phone_e164 }. A phone with no account yet is kept as pending, to be assigned once it has one.
    post("/businesses/{id}/couriers") {
        val auth = call.requireAuth(state)
        val phone = requirePhone(call.jsonBody().str("phone_e164"))
        val out = state.tx {
            val business = state.ownBusiness(call.parameters["id"], auth.user)
            if (biz.couriers.values.any { it.businessId == business.id && it.phoneE164 == phone })
                fail(HttpStatusCode.Conflict, "COURIER_EXISTS", "Ese número ya está afiliado a tu negocio.")
            val courier = Courier(state.newId(), business.id, phone, null)
            biz.couriers[courier.id] = courier
            state.courierOut(courier)
        }
        call.respond(HttpStatusCode.Created, out)
    }

    delete("/couriers/{id}") {
        val auth = call.requireAuth(state)
        state.tx {
            val courier = biz.couriers[call.parameters["id"]]
                ?: fail(HttpStatusCode.NotFound, "COURIER_NOT_FOUND", "No encontramos ese repartidor.")
            state.ownBusiness(courier.businessId, auth.user)
            biz.couriers.remove(courier.id)
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Body: { courier_user_id }: an affiliated courier of the order's business, with an account.
    post("/orders/{id}/assign") {
        val auth = call.requireAuth(state)
        val courierId = call.jsonBody().str("courier_user_id").text()
            ?: badRequest("MISSING_COURIER", "Elige un repartidor.")
        val out = state.tx {
            val order = state.orderFor(call.parameters["id"], auth.user)
            state.ownBusiness(order.businessId, auth.user)
            order.requireOpen()
            if (biz.couriers.values.none { it.businessId == order.businessId && state.courierOut(it).courierUserId == courierId })
                fail(HttpStatusCode.NotFound, "COURIER_NOT_FOUND", "Ese repartidor no está afiliado a tu negocio.")
            order.courierUserId = courierId
            order.deliveryStatus = null
            order.toOut()
        }
        call.respond(out)
    }

    get("/courier/orders") {
        val auth = call.requireAuth(state)
        call.respond(state.tx { biz.orders.values.filter { it.courierUserId == auth.user.id }.reversed().map { it.toOut() } })
    }

    // Body: { status: "on_the_way" | "delivered" }, by the order's courier.
    patch("/orders/{id}/delivery") {
        val auth = call.requireAuth(state)
        val status = call.jsonBody().str("status")?.trim()
        if (status !in deliveryStates) badRequest("INVALID_STATUS", "Estado de entrega no válido.")
        val out = state.tx {
            val order = state.orderFor(call.parameters["id"], auth.user)
            if (order.courierUserId != auth.user.id)
                fail(HttpStatusCode.Forbidden, "NOT_COURIER", "Este pedido no está asignado a ti.")
            order.deliveryStatus = status
            order.toOut()
        }
        call.respond(out)
    }
}
