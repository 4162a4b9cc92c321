/*
 * Joins a live class: it checks microphone and camera permissions, polls the backend until the
 * session hands out a LiveKit URL and token, then connects a room and keeps the remote participant
 * list fresh. Permission results and join results land in remembered state, and the connect effect
 * is keyed on both, so it starts only once both are ready, in either order. Back and dialog
 * dismissal both disconnect before calling onLeave. ClassTile draws one participant as video, or
 * as an initial letter when there is no track, with a border that marks the speaker.
 */
package pe.midanex.app.ui.school

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassSessionJoinDto
import pe.midanex.app.ui.chat.CallVideo

@Composable
fun ClassCallScreen(
    repository: AuthRepository,
    sessionId: String,
    courseName: String,
    onLeave: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The room is created once per composition with the application context, so recomposition
    // reuses it; it also keys the disposable effect and the event collector.
    val room = remember { LiveKit.create(context.applicationContext) }
    val joinState = remember { mutableStateOf<ClassSessionJoinDto?>(null) }
    val waiting = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val connected = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    val cameraOn = remember { mutableStateOf(false) }
    val localVideoTrack = remember { mutableStateOf<VideoTrack?>(null) }
    val remoteParticipants = remember { mutableStateOf<List<RemoteParticipant>>(emptyList()) }
    val permissionsReady = remember { mutableStateOf(false) }
    // Guards against a second connect call, because the connect effect relaunches whenever the
    // token or the permission flag changes.
    val connectStarted = remember { mutableStateOf(false) }

    // Leaving composition always disconnects the room.
    DisposableEffect(room) { RoomDisconnectResult(this, room) }

    // Both permissions are required; a partial grant only sets an error and leaves
    // permissionsReady false, so the connect effect keeps returning early.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val audioGranted = result[Manifest.permission.RECORD_AUDIO] == true
        val cameraGranted = result[Manifest.permission.CAMERA] == true
        if (audioGranted && cameraGranted) {
            permissionsReady.value = true
        } else {
            errorMessage.value = "Para entrar a la clase necesitas permiso de micrófono y cámara"
        }
    }

    // Runs once on entry; the system dialog is shown only when at least one of the two permissions
    // is not yet granted.
    LaunchedEffect(Unit) {
        val required = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val granted = required.all { perm ->
            ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            permissionsReady.value = true
        } else {
            permissionLauncher.launch(required)
        }
    }

    // Poll until the session hands out a token (the teacher has started the class).
    LaunchedEffect(sessionId) {
        while (true) {
            try {
                val res = repository.classSessionJoin(sessionId)
                joinState.value = res
                // A null or blank token means the class has not started yet, so the loop waits 15
                // seconds and asks again; a non-blank token ends polling.
                waiting.value = res.token.isNullOrBlank()
                if (!waiting.value) break
            } catch (e: Exception) {
                errorMessage.value = e.message ?: "No se pudo entrar a la clase"
                waiting.value = false
                break
            }
            delay(15_000)
        }
    }

    // Either key arriving second triggers the connection: if the token comes while permissions are
    // pending, this returns early, then relaunches and connects when permissionsReady turns true.
    LaunchedEffect(joinState.value?.token, permissionsReady.value) {
        val url = joinState.value?.url
        val token = joinState.value?.token
        if (url.isNullOrBlank() || token.isNullOrBlank()) return@LaunchedEffect
        // Requiring a DISCONNECTED room keeps reruns from calling connect while the room is
        // already connecting or connected.
        if (!permissionsReady.value || connectStarted.value || connected.value || room.state != Room.State.DISCONNECTED) {
            return@LaunchedEffect
        }
        connectStarted.value = true
        try {
            room.connect(url, token)
            connected.value = true
            // Microphone and camera are enabled only after connect returns, since they publish
            // into the connected room.
            room.localParticipant.setMicrophoneEnabled(true)
            room.localParticipant.setCameraEnabled(true)
            cameraOn.value = true
            // The preview track is taken from the camera publication; it stays null if that
            // publication has no video track.
            localVideoTrack.value = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "No se pudo conectar la clase"
            // Clearing the flag lets a later change of token or permission retry the connection.
            connectStarted.value = false
        }
    }

    LaunchedEffect(room) {
        room.events.events.collect(RoomEventCollector(room, localVideoTrack, remoteParticipants, errorMessage))
    }

    // While connected, the participant list is re-read every 700 ms; the loop is cancelled when
    // connected changes or the screen leaves composition.
    LaunchedEffect(connected.value) {
        if (!connected.value) return@LaunchedEffect
        while (true) {
            remoteParticipants.value = room.remoteParticipants.values.toList()
            delay(700)
        }
    }

    BackHandler {
        scope.launch {
            // runCatching swallows a failing disconnect so onLeave still runs and the user can
            // always leave.
            runCatching { room.disconnect() }
            onLeave()
        }
    }

    // Full-screen dialog, since usePlatformDefaultWidth is off; dismissing it leaves the class
    // exactly like the back button.
    Dialog(
        onDismissRequest = {
            scope.launch {
                runCatching { room.disconnect() }
                onLeave()
            }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF101214),
        ) {
            // The MutableState holders themselves are passed, not their values, so the content can
            // both read and change them.
            ClassCallContent(
                courseName, scope, room, onLeave, waiting, connected, remoteParticipants, errorMessage,
                localVideoTrack, muted, cameraOn,
            )
        }
    }
}

/**
 * Fixed 160 dp tile: video when a track is given, otherwise a round badge with the first letter of
 * the name.
 */
@Composable
internal fun ClassTile(
    room: Room,
    name: String,
    track: VideoTrack?,
    speaking: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .background(Color(0xFF1E2A28), RoundedCornerShape(14.dp))
            .border(
                width = if (speaking) 3.dp else 1.dp,
                color = if (speaking) Color(0xFF00C853) else Color.White.copy(alpha = 0.12f),
                shape = RoundedCornerShape(14.dp),
            ),
    ) {
        if (track != null) {
            CallVideo(
                track = track,
                room = room,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(56.dp)
                    .background(Color(0xFF00806B), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = name.take(1).uppercase(),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Name strip laid over the bottom of the tile on a translucent black band so it stays
        // readable above video.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = name,
                style = MaterialTheme.typography.labelLarge,
                color = Color.White,
            )
            if (speaking) {
                Text(
                    text = "Hablando",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF69F0AE),
                )
            }
        }
    }
}
