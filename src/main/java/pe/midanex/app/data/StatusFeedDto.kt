package pe.midanex.app.data

import kotlinx.serialization.Serializable

// ── Estados ─────────────────────────────────────────────────

@Serializable
data class StatusFeedDto(
    val mine: StatusMineDto = StatusMineDto(),
    val contacts: List<StatusContactDto> = emptyList(),
)
