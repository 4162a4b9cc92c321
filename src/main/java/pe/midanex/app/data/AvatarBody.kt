/*
 * Serializable body carrying one optional key, which is null when it is omitted.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable data class AvatarBody(val key: String? = null)
