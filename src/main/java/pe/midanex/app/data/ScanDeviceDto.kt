package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Modelo de ScanDevice: un dispositivo vinculado para leer QRs.
//
// `phone` y las fechas son opcionales y quedan null si no vienen en el row.
@Serializable
data class ScanDeviceDto(
    val id: String,
    @SerialName("user_id")
    val userId: String = "",
    val label: String = "",
    val scope: String = "read_qr",
    val status: String = "active",
    val phone: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("invited_at")
    val invitedAt: String? = null,
    @SerialName("accepted_at")
    val acceptedAt: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
)
