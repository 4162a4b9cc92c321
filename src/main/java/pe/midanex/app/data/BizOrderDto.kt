/*
 * Carries one order record to and from JSON through kotlinx.serialization, keeping its status and
 * timestamps as unparsed strings.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input may omit the keys of fields with defaults, which then get those defaults; every other
 * field must be present, read from the snake_case key its SerialName gives.
 */
@Serializable
data class BizOrderDto(
    val id: String,
    @SerialName("business_id") val businessId: String,
    @SerialName("buyer_user_id") val buyerUserId: String,
    val status: String,
    val note: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("close_requested") val closeRequested: Boolean = false,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("courier_user_id") val courierUserId: String? = null,
    @SerialName("delivery_status") val deliveryStatus: String? = null
)
