package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Libro de caja de un aula. Todo en `minor` (unidades menores de la moneda).
 * `my_position` puede venir null.
 * Notice explícito: registro declarado, NO custodia de dinero.
 */
@Serializable
data class CashBookDto(
    @SerialName("classroom_id") val classroomId: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    @SerialName("income_minor") val incomeMinor: Long = 0,
    @SerialName("expense_minor") val expenseMinor: Long = 0,
    @SerialName("balance_minor") val balanceMinor: Long = 0,
    val entries: List<CashEntryDto> = emptyList(),
    @SerialName("my_position") val myPosition: String? = null,
    val notice: String = "Registro declarado por el comité; Maki no custodia ni mueve este dinero",
)
