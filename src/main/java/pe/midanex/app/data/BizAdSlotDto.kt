/*
 * Serializable advertisement slot record for JSON exchange.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent district, image_url or link decode as null, and an absent position decodes as 1.
 */
@Serializable
data class BizAdSlotDto(
    val id: String,
    val placement: String,
    val district: String? = null,
    val title: String,
    @SerialName("image_url") val imageUrl: String? = null,
    val link: String? = null,
    val position: Int = 1,
)
