/*
 * Serializable body holding one boolean, written under the key accept.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BizCloseVoteInput(val accept: Boolean)
