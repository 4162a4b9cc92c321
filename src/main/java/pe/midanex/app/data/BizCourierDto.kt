package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ------------------------------------------------------------------ couriers

@Serializable
data class BizCourierDto(
    val id: String,
    @SerialName("business_id") val businessId: String,
    @SerialName("courier_user_id") val courierUserId: String? = null,
    @SerialName("phone_e164") val phoneE164: String,
    val status: String,
)
