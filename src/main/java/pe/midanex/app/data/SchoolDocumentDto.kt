/*
 * Serializable school document record whose kind defaults to ruc_file and whose url may be null.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SchoolDocumentDto(
    val id: String,
    val kind: String = "ruc_file",
    val url: String? = null,
)
