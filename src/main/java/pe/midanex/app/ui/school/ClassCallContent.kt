/*
 * Renders the live class screen from state holders owned by the caller: a header, a body that
 * switches between waiting room, error message and participant grid, the mic and camera toggles,
 * and a leave button. The four flags read here pick what is shown. The mute, camera and
 * local-track holders are passed on unread to the tile, toggle and icon helpers, which take them
 * as their parameters. The click handlers run on the supplied coroutine scope, and the same room
 * object is shared by the grid, the toggles and the leave action.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pe.midanex.app.ui.components.MakiPrimaryButton

/** Contenido de la clase: encabezado, sala de espera / error / cuadrícula de participantes y controles. */
@Composable
internal fun ClassCallContent(
    courseName: String,
    scope: CoroutineScope,
    room: Room,
    onLeave: () -> Unit,
    waitingState: MutableState<Boolean>,
    connectedState: MutableState<Boolean>,
    remotesState: MutableState<List<RemoteParticipant>>,
    errorState: MutableState<String?>,
    localTrackState: MutableState<VideoTrack?>,
    mutedState: MutableState<Boolean>,
    cameraOnState: MutableState<Boolean>,
) {
    // Reading through delegates makes this composable recompose whenever any of these four states
    // changes.
    val waiting by waitingState
    val connected by connectedState
    val remotes by remotesState
    val error by errorState
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(
            text = "Clase en línea · $courseName",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Waiting is checked before connected, so the waiting-room text wins even if both flags
        // are true. The count adds one for the local user, so three remotes show "4 en la clase".
        Text(
            text = if (waiting) "Estás en la sala de espera" else if (connected) "No se graba · ${remotes.size + 1} en la clase" else "Conectando…",
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        // The weight gives this box all height left over after the header and controls, which
        // keeps the controls pinned to the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The waiting room takes precedence over any error.
            if (waiting) {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = Color(0xFF00F5D4))
                    Spacer(Modifier.height(16.dp))
                    Text("El profesor todavía no te dejó pasar", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "La sala de espera se revisa cada 15 segundos. Puedes salir cuando quieras.",
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (error != null && !connected) {
                // An error is shown only while not connected. The !! below is needed because a
                // delegated property cannot be smart-cast after the null check.
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error!!, color = Color(0xFFFF8A80), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    Text("Sal de la clase y vuelve a entrar desde el curso.", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // This branch also runs while connecting without an error, so the grid may show
                // just the self tile then. With two fixed columns and three remotes there are four
                // cells in two rows.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The local tile always fills the first cell, ahead of every remote.
                    item { SelfTile(room, localTrackState)(this) }
                    // Lazy grid keys must be unique, so each remote is keyed by its identity's value.
                    items(remotes.size, key = { remotes[it].identity?.value ?: remotes[it].sid.value }) { i ->
                        ParticipantGridItem(remotes, room)(this, i)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The toggle is launched on the given scope rather than run inside the click callback,
            // and it receives the muted state holder and the room.
            IconButton(onClick = { scope.launch { MicToggle(mutedState, room)(this) } }) {
                MicIcon(mutedState)()
            }
            // The camera toggle gets the local track holder together with the camera flag and the
            // room.
            IconButton(onClick = { scope.launch { CameraToggle(room, cameraOnState, localTrackState)(this) } }) {
                CameraIcon(cameraOnState)()
            }
        }
        Spacer(Modifier.height(8.dp))
        // Disconnect and onLeave share one coroutine, so onLeave runs only after disconnect has
        // returned.
        MakiPrimaryButton("Salir de la clase", onClick = {
            scope.launch { room.disconnect(); onLeave() }
        }, enabled = true)
    }
}
