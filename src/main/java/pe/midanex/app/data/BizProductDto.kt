/*
 * Maps a product record to and from JSON, renaming the price and photo fields to snake_case keys.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, absent keys yield PEN for currency or null for the optional fields.
 */
@Serializable
data class BizProductDto(
    val id: String,
    val name: String,
    @SerialName("price_minor") val priceMinor: Long,
    val currency: String = "PEN",
    @SerialName("photo_key") val photoKey: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    val description: String? = null,
)
