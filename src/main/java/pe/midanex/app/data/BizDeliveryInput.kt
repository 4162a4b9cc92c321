/*
 * Serializable wrapper around a single required status string that has no default value.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BizDeliveryInput(
    val status: String,
)
