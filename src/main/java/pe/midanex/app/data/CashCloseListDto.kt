/*
 * Decodes one classroom's cash-close list from snake_case JSON keys.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits a key still decodes, giving empty strings or an
 * empty list, a null position, or the fixed notice text.
 */
@Serializable
data class CashCloseListDto(
    @SerialName("classroom_id") val classroomId: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    val closes: List<CashCloseDto> = emptyList(),
    @SerialName("my_position") val myPosition: String? = null,
    val notice: String = "Registro declarado por el comité; Maki no custodia ni mueve este dinero",
)
