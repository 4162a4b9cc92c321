package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuración remota de la app. Los campos compuestos se serializan en snake_case.
 */
@Serializable
data class AppConfigDto(
    val version: Int = 1,
    @SerialName("min_app_version") val minAppVersion: String = "0.1.0",
    val accesses: List<AccessFlagDto> = emptyList(),
    @SerialName("minors_enabled") val minorsEnabled: Boolean = false,
    @SerialName("schools_enabled") val schoolsEnabled: Boolean = false,
)
