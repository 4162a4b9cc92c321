package pe.midanex.app.ui.school

import pe.midanex.app.data.CashCloseDto

/** Pasos del panel Cierre de caja. */
private sealed interface CloseStep {
    data object List : CloseStep
    /**
     * Detail holds the chosen close; List and New carry no data.
     */
    data class Detail(val close: CashCloseDto) : CloseStep
    data object New : CloseStep
}
