package pe.midanex.app.data

// Business-related calls; each one forwards to the API with a fresh access token.
class AuthRepository(private val api: AuthApi) {

    // ── Negocios ──

    suspend fun bizMine(): List<BizBusinessDto> = withFreshAccess { api.bizMine(it) }
    suspend fun bizGet(id: String): BizBusinessDto = withFreshAccess { api.bizGet(it, id) }
    suspend fun bizCreate(body: BizCreateBody): BizBusinessDto =
        withFreshAccess { api.bizCreate(it, body) }
    suspend fun bizPatch(id: String, body: BizPatchBody): BizBusinessDto =
        withFreshAccess { api.bizPatch(it, id, body) }
    suspend fun bizProducts(businessId: String): List<BizProductDto> =
        withFreshAccess { api.bizProducts(it, businessId) }
    suspend fun bizAddProduct(businessId: String, body: BizProductInput): BizProductDto =
        withFreshAccess { api.bizAddProduct(it, businessId, body) }
    /**
     * Deletion is addressed by product id alone, while listing and adding products are scoped to a
     * business id.
     */
    suspend fun bizDeleteProduct(productId: String): Unit =
        withFreshAccess { api.bizDeleteProduct(it, productId) }

    /**
     * An order is placed against one business; it is read back by the buyer through bizMyOrders
     * and by the business through bizBusinessOrders.
     */
    suspend fun bizCreateOrder(businessId: String, body: BizOrderInput): BizOrderDto =
        withFreshAccess { api.bizCreateOrder(it, businessId, body) }
    /** Pedidos del comprador autenticado. */
    suspend fun bizMyOrders(): List<BizOrderDto> = withFreshAccess { api.bizMyOrders(it) }
    /** Bandeja del negocio. */
    suspend fun bizBusinessOrders(businessId: String): List<BizOrderDto> =
        withFreshAccess { api.bizBusinessOrders(it, businessId) }

    // ── Mensajería por pedido ──

    suspend fun bizOrderMessages(orderId: String): List<BizOrderMessageDto> =
        withFreshAccess { api.bizOrderMessages(it, orderId) }

}
