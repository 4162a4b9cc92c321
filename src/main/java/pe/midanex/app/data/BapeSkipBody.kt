package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * reason has no default, so decoding fails when the field is missing.
 */
@Serializable data class BapeSkipBody(val reason: String)
