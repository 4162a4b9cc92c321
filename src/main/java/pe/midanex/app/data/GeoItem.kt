/*
 * Serializable pair of an id and a display name for one geographic entry.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoItem(
    val id: String,
    val name: String,
)
