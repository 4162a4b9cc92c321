/*
 * Wraps a list of guardian notices; a missing notices key decodes to an empty list.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GuardianNoticesDto(
    val notices: List<GuardianNoticeDto> = emptyList()
)
