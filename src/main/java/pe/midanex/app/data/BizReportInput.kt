/*
 * Serializable input carrying an optional report reason, which is null when omitted.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BizReportInput(
    val reason: String? = null,
)
