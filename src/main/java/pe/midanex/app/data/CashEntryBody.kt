package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Body of a cash ledger entry; the optional fields default to null.
@Serializable
data class CashEntryBody(
    val kind: String,
    @SerialName("amount_minor") val amountMinor: Int,
    val concept: String,
    @SerialName("occurred_on") val occurredOn: String? = null,
    val note: String? = null,
    @SerialName("receipt_key") val receiptKey: String? = null,
)
