package pe.midanex.app.data

/**
 * Every call runs inside withFreshAccess and passes the value it supplies as the first argument of
 * the matching api method. Results come back unchanged.
 */
class AuthRepository(private val api: AuthApi) {

    // --- Чат по заказу ---
    suspend fun bizSendOrderMessage(orderId: String, body: String): BizOrderMessageDto =
        withFreshAccess { api.bizSendOrderMessage(it, orderId, BizOrderMessageInput(body)) }

    // --- Закрытие запроса и голосование ---
    suspend fun bizCloseRequest(orderId: String): BizOrderDto = withFreshAccess { api.bizCloseRequest(it, orderId) }

    suspend fun bizCloseVote(orderId: String, accept: Boolean): BizOrderDto =
        withFreshAccess { api.bizCloseVote(it, orderId, accept) }

    suspend fun bizOrder(orderId: String): BizOrderDto = withFreshAccess { api.bizOrder(it, orderId) }

    // --- Курьеры заведения ---
    suspend fun bizCouriers(businessId: String): List<BizCourierDto> = withFreshAccess { api.bizCouriers(it, businessId) }

    suspend fun bizAddCourier(businessId: String, phoneE164: String): BizCourierDto =
        withFreshAccess { api.bizAddCourier(it, businessId, phoneE164) }

    suspend fun bizRevokeCourier(courierId: String) {
        // The explicit Unit type argument discards the lambda's last value, so this returns
        // nothing whatever the api call yields.
        withFreshAccess<Unit> { api.bizRevokeCourier(it, courierId) }
    }

    suspend fun bizCourierOrders(): List<BizOrderDto> = withFreshAccess { api.bizCourierOrders(it) }

    suspend fun bizAssignCourier(orderId: String, courierUserId: String): BizOrderDto =
        withFreshAccess { api.bizAssignCourier(it, orderId, courierUserId) }

    suspend fun bizSetDelivery(orderId: String, status: String): BizOrderDto =
        withFreshAccess { api.bizSetDelivery(it, orderId, status) }

    /**
     * Reason may be omitted. Null is passed to the api as is.
     */
    suspend fun bizReport(businessId: String, reason: String? = null) {
        withFreshAccess<Unit> { api.bizReport(it, businessId, reason) }
    }
}
