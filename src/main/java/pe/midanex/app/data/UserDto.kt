package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Perfil del usuario. Only id is required; an absent key decodes as its default.
 */
@Serializable
data class UserDto(
    val id: String,
    val email: String = "",
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("phone_e164") val phoneE164: String? = null,
    @SerialName("phone_verified") val phoneVerified: Boolean = false,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val region: String? = null,
    val province: String? = null,
    val district: String? = null,
    @SerialName("verification_level") val verificationLevel: Int = 0,
    val tier: String = "full",
    @SerialName("age_band") val ageBand: String? = null,
    @SerialName("consent_pending") val consentPending: Boolean = false,
    val capabilities: List<String> = emptyList(),
)
