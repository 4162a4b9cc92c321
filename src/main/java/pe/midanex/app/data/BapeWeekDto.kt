package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/* Weekly BAPE rotation for a classroom. */
@Serializable
data class BapeWeekDto(
    @SerialName("classroom_id")val classroomId: String = "",
    @SerialName("classroom_name")val classroomName: String = "",
    @SerialName("week_start")val weekStart: String = "",
    val guardians: Int = 0,
    val slots: List<BapeSlotDto> = emptyList(),
    @SerialName("my_position")val myPosition: String? = null,
    val notice: String = "Turnos por orden alfabético con rotación semanal; el comité puede saltar uno con motivo",
)
