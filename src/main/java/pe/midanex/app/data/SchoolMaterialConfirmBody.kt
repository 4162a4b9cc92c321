package pe.midanex.app.data

import kotlinx.serialization.Serializable

/** Cuerpo de la confirmación de un material escolar. */
@Serializable
data class SchoolMaterialConfirmBody(
    val key: String,
    val title: String,
    val kind: String = "file",
)
