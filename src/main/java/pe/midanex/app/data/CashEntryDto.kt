package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Amounts are integer minor units. */
@Serializable
data class CashEntryDto(
    val id: String,
    val kind: String,
    @SerialName("amount_minor") val amountMinor: Int = 0,
    val concept: String = "",
    val note: String? = null,
    @SerialName("occurred_on") val occurredOn: String? = null,
    @SerialName("receipt_url") val receiptUrl: String? = null,
    @SerialName("corrects_entry_id") val correctsEntryId: String? = null,
    val corrected: Boolean = false,
    @SerialName("created_by_name") val createdByName: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
