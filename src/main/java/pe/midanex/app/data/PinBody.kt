package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Fija (true) o desfija (false) una conversación.
 */
@Serializable
data class PinBody(
    val pinned: Boolean,
)
