/*
 * kotlinx serialization model where only type, name and district are required; the seven remaining
 * nullable fields default to null when omitted.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BizCreateBody(
    val type: String,
    val name: String,
    val description: String? = null,
    val district: String,
    val address: String? = null,
    val phone: String? = null,
    val account: String? = null,
    val cci: String? = null,
    val yape: String? = null,
    val emoji: String? = null,
)
