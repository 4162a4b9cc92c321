package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Cuerpo de un comentario a un estado.
 */
@Serializable
data class StatusCommentBody(
    val body: String,
)
