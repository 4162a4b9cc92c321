/*
 * Serializable fee decision body whose optional reason defaults to null.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FeeDecisionBody(
    val reason: String? = null,
)
