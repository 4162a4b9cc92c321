/*
 * Serializable holder for one reason string, encoded as a single-field object.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportMessageBody(val reason: String)
