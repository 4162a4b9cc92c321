package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Nuevo texto de un mensaje editado.
 */
@Serializable
data class UpdateMessageBody(
    val body: String,
)
