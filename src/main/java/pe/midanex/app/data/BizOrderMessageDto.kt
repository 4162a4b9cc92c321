/*
 * Serializable order message record; SerialName maps the snake_case JSON keys onto camelCase
 * properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BizOrderMessageDto(
    val id: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
)
