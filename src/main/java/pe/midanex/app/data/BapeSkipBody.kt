package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * reason is nullable, because a slot may be skipped without giving one.
 */
@Serializable data class BapeSkipBody(val reason: String?)
