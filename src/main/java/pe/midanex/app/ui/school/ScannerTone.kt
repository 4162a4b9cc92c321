package pe.midanex.app.ui.school

/**
 * Los 3 tonos del escáner:
 *
 *  - CONFIRM   → pasada confirmada.
 *  - DUPLICATE → "ya pasó", distinto del rechazo.
 *  - REJECT    → lectura rechazada.
 */
enum class ScannerTone { CONFIRM, DUPLICATE, REJECT }
