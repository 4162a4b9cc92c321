package pe.midanex.app.data

/**
 * Entrada en caja, con comprobante opcional. Si hay bytes: pide la url de
 * subida, sube el comprobante y registra con la key; si no, entrada
 * directa.
 */
internal suspend fun classroomCashAdd(token: String, receiptBytes: ByteArray?,
    repository: AuthRepository,
    classroomId: String,
    kind: String,
    amountMinor: Int,
    concept: String,
    note: String?
): CashBookDto {
    // Upload runs before registering, so receiptKey points at a receipt already sent.
    val key = if (receiptBytes != null) {
        // Type is always declared as JPEG; size is the exact byte count.
        val up = repository.api.classroomCashReceiptUrl(token, classroomId, "image/jpeg", receiptBytes.size.toLong())
        repository.api.putBytes(up.uploadUrl, receiptBytes, "image/jpeg")
        up.key
    } else null
    return repository.api.classroomCashAdd(token, classroomId, CashEntryBody(kind, amountMinor, concept, note = note, receiptKey = key))
}
