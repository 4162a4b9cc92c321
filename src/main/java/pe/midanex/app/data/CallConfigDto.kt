/*
 * Serializable call settings that default to disabled, provider "livekit" and no URL.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CallConfigDto(
    val enabled: Boolean = false,
    val provider: String = "livekit",
    val url: String? = null,
)
