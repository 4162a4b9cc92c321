package pe.midanex.app.ui.components

/**
 * Tonos semánticos de chip.
 */
enum class MakiChipTone { NEUTRAL, OK, WARN, DANGER }
