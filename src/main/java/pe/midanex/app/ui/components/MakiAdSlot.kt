/*
 * Renders sponsored ad slots as rounded, tinted cards that show each slot's title, laid out two
 * per row. MakiAdSlotRow splits the list into pairs in order and places each pair in a Row,
 * calling MakiAdSlot for each card with an equal weight. A lone final card is padded with an empty
 * weighted spacer so it keeps half the width, and an empty list renders nothing.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.ui.theme.MakiSpacing

/** Premium patrocinado. */
@Composable
fun MakiAdSlot(
    slot: BizAdSlotDto,
    modifier: Modifier = Modifier,
) {
    // Clipping before the background makes the tint follow the rounded corners, and padding after
    // it insets the text inside the tinted area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(MakiSpacing.M),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = slot.title,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

@Composable
fun MakiAdSlotRow(
    slots: List<BizAdSlotDto>,
    modifier: Modifier = Modifier,
) {
    if (slots.isEmpty()) return
    // Rows are separated by the same MakiSpacing.S used between the two columns.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MakiSpacing.S)) {
        // chunked(2) keeps list order, so five slots give rows of 2, 2 and 1.
        slots.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MakiSpacing.S),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { s ->
                    MakiAdSlot(s, Modifier.weight(1f))
                }
                // With one slot in the pair, this spacer takes the other half, so the last card
                // matches the width of the cards above it.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
