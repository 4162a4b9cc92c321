package pe.midanex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Escaneo aceptado offline que aún no se confirmó con el servidor.
 */
@Entity(tableName = "pending_attendance_scans")
data class PendingScanEntity(
    @PrimaryKey val clientId: String,
    /** id del dispositivo con sesión en el momento del escaneo. */
    val deviceId: String,
    /** Contenido bruto del QR escaneado. */
    val qrCode: String,
    /** Tipo de escaneo; por defecto "entry". */
    val kind: String = "entry",
    /** Momento del escaneo. */
    val scannedAt: String,
    val createdAt: String,
    /** Número de intentos de sincronización ya hechos. */
    val attempts: Int = 0,
    /** Última razón de fallo. */
    val lastError: String? = null,
)
