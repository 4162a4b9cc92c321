/*
 * Serializable body carrying a device token, with platform defaulting to "android".
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenBody(
    val token: String,
    val platform: String = "android",
)
