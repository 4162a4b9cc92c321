package pe.midanex.app.data

import kotlinx.serialization.Serializable

/** Resultado de sincronizar los grupos escolares. */
@Serializable
data class SchoolGroupsSyncDto(
    val created: Int = 0,
    val groups: List<SchoolGroupDto> = emptyList(),
)
