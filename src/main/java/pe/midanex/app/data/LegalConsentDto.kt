/*
 * Decoded legal-consent record: only consent_version is required, absent terms_url and privacy_url
 * keys take the defaults below, and absent updated_at becomes null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LegalConsentDto(
    @SerialName("consent_version") val consentVersion: String,
    @SerialName("terms_url") val termsUrl: String = "https://app.example/terminos",
    @SerialName("privacy_url") val privacyUrl: String = "https://app.example/privacidad",
    @SerialName("updated_at") val updatedAt: String? = null,
)
