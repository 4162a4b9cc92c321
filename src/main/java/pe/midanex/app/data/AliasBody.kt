/*
 * Serializable body carrying an optional alias that defaults to null when absent.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AliasBody(
    val alias: String? = null,
)
