/*
 * Serializable order input whose single note field decodes as null when absent.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BizOrderInput(
    val note: String? = null,
)
