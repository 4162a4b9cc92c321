/*
 * Serializable message payload with one required body; decoding fails when body is missing.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BizOrderMessageInput(
    val body: String,
)
