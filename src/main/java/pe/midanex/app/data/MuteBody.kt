/*
 * Serializable body holding only a muted flag.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MuteBody(val muted: Boolean)
