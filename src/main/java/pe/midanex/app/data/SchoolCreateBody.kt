package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Cuerpo para registrar un colegio.
 */
@Serializable
data class SchoolCreateBody(
    val name: String,
    val ruc: String,
    val address: String? = null,
    val department: String? = null,
    val province: String? = null,
    val district: String? = null,
)
