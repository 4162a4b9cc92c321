package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One person linked to a guardian. Only `user_id` is required; absent fields
 * fall back to the defaults below.
 */
@Serializable
data class GuardianPersonDto(
    @SerialName("user_id") val userId: String,
    val name: String? = null,
    val contact: String? = null,
    @SerialName("age_band") val ageBand: String? = null,
    val tier: String? = null,
    @SerialName("linked_at") val linkedAt: String? = null,
    @SerialName("link_id") val linkId: String? = null,
    val status: String = "active",
    val role: String = "guardian",
    val confirmed: Boolean = false,
)
