package pe.midanex.app.ui.school

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CashCloseDto

private suspend fun signCashClose(repository: AuthRepository, close: CashCloseDto) {
    // Only close.id is sent. The DTO's other fields are unused.
    repository.cashCloseSign(close.id)
}
