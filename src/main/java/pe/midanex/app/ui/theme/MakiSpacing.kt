package pe.midanex.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Escala de espaciado. Las mayúsculas S, M y L son los mismos valores que s, m y l; their getters
 * get their own JVM names, since getS would clash.
 */
object MakiSpacing {
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 24.dp
    @get:JvmName("getUpperS") val S = s
    @get:JvmName("getUpperM") val M = m
    @get:JvmName("getUpperL") val L = l
    /** Lado mínimo de un área táctil. */
    val touch = 48.dp
}
