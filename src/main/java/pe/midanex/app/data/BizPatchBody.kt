package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Edición parcial de un negocio; a null field is left unchanged.
 */
@Serializable
data class BizPatchBody(
    val name: String? = null,
    val description: String? = null,
    val address: String? = null,
    val phone: String? = null,
    @SerialName("account") val accountNumber: String? = null,
    val cci: String? = null,
    @SerialName("yape") val yapeNumber: String? = null,
    val emoji: String? = null,
    @SerialName("logo_key") val logoKey: String? = null,
    @SerialName("open_time") val openTime: String? = null,
    @SerialName("close_time") val closeTime: String? = null,
    @SerialName("delivery_mode") val deliveryMode: String? = null,
    @SerialName("delivery_fee_minor") val deliveryFeeCents: Long? = null,
    @SerialName("is_open") val isOpen: Boolean? = null,
)
