/*
 * Describes tiles as plain data and lays them out in rows of three equal-width cards under an
 * optional title. MakiTileGrid splits the list with chunked(3) and hands each tile to the private
 * card builder. That builder makes the whole surface clickable, tints active tiles and pins any
 * badge to the top-right corner.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Una baldosa de [MakiTileGrid]: texto, acción, insignia opcional y marca de activa.
 */
data class MakiTile(
    val label: String,
    val onClick: () -> Unit,
    val badge: String? = null,
    val active: Boolean = false,
)

/**
 * Baldosas en filas de tres, bajo un título opcional. Not lazy, so it fits inside scrolling
 * columns.
 */
@Composable
fun MakiTileGrid(
    tiles: List<MakiTile>,
    sectionTitle: String? = null,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
        if (sectionTitle != null) {
            Text(
                text = sectionTitle,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // chunked(3) yields full rows and one shorter last row, e.g. 7 tiles give rows of 3, 3 and
        // 1; an empty list draws only the title.
        tiles.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
                row.forEach { tile -> MakiTileCard(tile, Modifier.weight(1f)) }
                // A short last row keeps the tiles at a third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun MakiTileCard(tile: MakiTile, modifier: Modifier) {
    // The Surface overload with onClick makes the whole card the tap target, and heightIn keeps it
    // at least 64 dp tall, so one-line labels still give a 64 dp target.
    Surface(
        onClick = tile.onClick,
        modifier = modifier.heightIn(min = 64.dp),
        shape = RoundedCornerShape(MakiSpacing.m),
        color = if (tile.active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // The label is centred in the Box and the badge is aligned separately to the top end, so
        // the badge overlays the label area rather than pushing it aside.
        Box(modifier = Modifier.padding(MakiSpacing.s), contentAlignment = Alignment.Center) {
            Text(text = tile.label, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
            if (tile.badge != null) {
                Badge(modifier = Modifier.align(Alignment.TopEnd)) { Text(tile.badge) }
            }
        }
    }
}
