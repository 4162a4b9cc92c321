/*
 * Serializes to a JSON object whose only field is name.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SchoolPatchBody(val name: String)
