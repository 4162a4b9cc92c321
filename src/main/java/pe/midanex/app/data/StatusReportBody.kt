/*
 * Serializable body carrying one reason string, which has no default value.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StatusReportBody(val reason: String)
