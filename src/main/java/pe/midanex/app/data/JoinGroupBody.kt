/*
 * Serializable request body with one required code; decoding JSON without it fails.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinGroupBody(
    val code: String,
)
