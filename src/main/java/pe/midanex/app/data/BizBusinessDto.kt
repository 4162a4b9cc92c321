/*
 * Holds a serializable record that maps a business's snake_case JSON fields onto Kotlin
 * properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, userId, type, name and district lack defaults, so decoding fails when any of them is
 * missing. Every other field may be absent and takes its default, such as deliveryMode "pickup",
 * deliveryFeeMinor 0 or isOpen true. Under default Json settings, properties still equal to their
 * defaults are left out when encoding.
 */
@Serializable
data class BizBusinessDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val type: String,
    val name: String,
    val description: String? = null,
    val district: String,
    val address: String? = null,
    val phone: String? = null,
    val account: String? = null,
    val cci: String? = null,
    val yape: String? = null,
    val emoji: String? = null,
    val badge: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    val districts: List<String> = emptyList(),
    @SerialName("open_time") val openTime: String? = null,
    @SerialName("close_time") val closeTime: String? = null,
    @SerialName("delivery_mode") val deliveryMode: String = "pickup",
    @SerialName("delivery_fee_minor") val deliveryFeeMinor: Long = 0,
    @SerialName("is_open") val isOpen: Boolean = true,
    @SerialName("province_name") val provinceName: String? = null,
    @SerialName("district_name") val districtName: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("contact_email") val contactEmail: String? = null,
    @SerialName("hours_label") val hoursLabel: String? = null,
    @SerialName("payment_notes") val paymentNotes: String? = null,
    @SerialName("commission_label") val commissionLabel: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
