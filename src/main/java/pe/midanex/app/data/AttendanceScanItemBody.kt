/*
 * Serializable record for a single scan, with fields mapped to snake_case keys; when kind is
 * missing on decode, it defaults to entry.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttendanceScanItemBody(
    @SerialName("client_id") val clientId: String,
    @SerialName("qr_code") val qrCode: String,
    val kind: String = "entry",
    @SerialName("scanned_at") val scannedAt: String,
)
