package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Confirma el documento (RUC) ya subido de un colegio.
 */
@Serializable
data class SchoolDocumentConfirmBody(
    val key: String,
)
