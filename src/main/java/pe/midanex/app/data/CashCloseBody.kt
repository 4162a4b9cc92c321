/*
 * Serializable cash-close payload: a title plus from_date and to_date strings, sent in snake_case.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CashCloseBody(
    val title: String,
    @SerialName("from_date") val fromDate: String,
    @SerialName("to_date") val toDate: String,
)
