/*
 * Serializes a product's name, price and photo key; a missing price becomes 0 and a missing photo
 * key becomes null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BizProductInput(
    val name: String,
    @SerialName("price_minor") val priceMinor: Long = 0,
    @SerialName("photo_key") val photoKey: String? = null,
)
