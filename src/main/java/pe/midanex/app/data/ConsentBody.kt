/*
 * Serializes a single consent version string under the JSON key consent_version.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentBody(@SerialName("consent_version") val consentVersion: String)
