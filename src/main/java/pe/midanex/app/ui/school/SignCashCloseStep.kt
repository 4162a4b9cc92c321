package pe.midanex.app.ui.school

import pe.midanex.app.data.AuthRepository

private suspend fun signCashCloseStep(repository: AuthRepository, step: CloseStep) {
    // Throws ClassCastException unless step is CloseStep.Detail.
    val close = (step as CloseStep.Detail).close
    repository.cashCloseSign(close.id)
}
