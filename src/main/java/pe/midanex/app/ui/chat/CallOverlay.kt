/*
 * Shows one call over the whole screen. A LiveKit room is created per call id, and every UI state
 * is remembered against that room, so a new call starts from fresh state. Three effects share the
 * room: one hands disposal to RoomDisconnectOnDispose, one feeds room events into
 * CallOverlayEventCollector, and one connects and turns on the microphone and camera.
 * CallOverlayBody draws the full-screen dialog and can set showWaiting and showParticipants, which
 * open the two CallPeopleSheet dialogs. The helpers below supply role labels, round buttons,
 * hang-up and group actions.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.GroupCallParticipantDto

/**
 * A call in progress over the whole screen: connects the LiveKit room with [session]'s url and token, turns on the
 * microphone (and the camera for a video call), and shows [CallOverlayBody]. A group call also gets the waiting-room
 * and participants sheets.
 */
@Composable
internal fun CallOverlay(
    session: CallCredentialsDto,
    onEnd: () -> Unit,
    onClosed: () -> Unit,
    isGroupCall: Boolean = false,
    isHost: Boolean = false,
    canModerate: Boolean = false,
    participants: List<GroupCallParticipantDto> = emptyList(),
    onModerate: (String, String) -> Unit = { _, _ -> },
    onAdmit: (String) -> Unit = {},
    onReject: (String) -> Unit = {},
    onRole: (String, String) -> Unit = { _, _ -> },
    onRaiseHand: () -> Unit = {},
    onMuteAll: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val videoCall = session.call.kind == "video"
    // The room is built on the application context. It is keyed on the call id, so another call
    // gets a new room and, through the room keys below, new state.
    val room = remember(session.call.id) { LiveKit.create(context.applicationContext) }
    val localTrack = remember(room) { mutableStateOf<VideoTrack?>(null) }
    val remoteTrack = remember(room) { mutableStateOf<VideoTrack?>(null) }
    val remoteParticipants = remember(room) { mutableStateOf<List<RemoteParticipant>>(emptyList()) }
    val speakingIds = remember(room) { mutableStateOf<Set<String>>(emptySet()) }
    val showWaiting = remember(room) { mutableStateOf(false) }
    val showParticipants = remember(room) { mutableStateOf(false) }
    val connected = remember(room) { mutableStateOf(false) }
    val muted = remember(room) { mutableStateOf(false) }
    val cameraOn = remember(room) { mutableStateOf(false) }
    val error = remember(room) { mutableStateOf<String?>(null) }
    // The event collector lives as long as the room; this holder lets it read the newest
    // participants list without restarting collection.
    val currentParticipants = rememberUpdatedState(participants)

    // The disposal runs when the overlay leaves composition or a new call id replaces the room.
    DisposableEffect(room) { RoomDisconnectOnDispose(this, room) }
    // Collection has its own effect, so it keeps running while the other effect is suspended in
    // connect.
    LaunchedEffect(room) {
        room.events.events.collect(
            CallOverlayEventCollector(
                room, this, session, scope, remoteTrack, localTrack, muted, remoteParticipants, error, onClosed,
                currentParticipants,
            ),
        )
    }
    LaunchedEffect(room) {
        // connected turns true only after connect, the microphone and, for video, the camera all
        // succeed. The first exception skips the remaining steps and sets error instead.
        try {
            room.connect(session.url, session.token)
            room.localParticipant.setMicrophoneEnabled(true)
            if (videoCall) {
                room.localParticipant.setCameraEnabled(true)
                // Only a video call starts with the camera on; an audio call leaves cameraOn
                // false.
                cameraOn.value = true
            }
            connected.value = true
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo conectar la llamada"
        }
    }

    // Back and outside taps are ignored, so the call is left only through the overlay's own
    // controls. usePlatformDefaultWidth false lets the Surface fill the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            // CallOverlayBody returns a composable that is invoked at once. The waiting count is
            // recomputed on each composition: for example, 2 of 5 participants in state waiting
            // gives 2.
            CallOverlayBody(
                isGroupCall, room, videoCall, canModerate, participants, onModerate, localTrack, remoteParticipants,
                speakingIds, isHost, showWaiting, participants.count { it.state == "waiting" }, showParticipants,
                remoteTrack, session, onClosed, error, connected, scope, onRaiseHand, onMuteAll, onEnd, muted, cameraOn,
            )()
        }
    }
    if (showWaiting.value) {
        CallPeopleSheet(
            title = "Sala de espera",
            people = participants.filter { it.state == "waiting" },
            onClose = { showWaiting.value = false },
        ) { person ->
            TextButton(onClick = { onAdmit(person.user.id) }) { Text("Admitir") }
            // Both buttons pass the user id, not the participant row. The sheet stays open and its
            // list follows participants as it changes.
            TextButton(onClick = { onReject(person.user.id) }) { Text("Rechazar") }
        }
    }
    if (showParticipants.value) {
        CallPeopleSheet(
            title = "Participantes",
            people = participants.filter { it.state == "admitted" },
            onClose = { showParticipants.value = false },
        ) { person ->
            if (isHost && person.role != "host") {
                // Only the host sees this, and never on another host. moderator goes to member;
                // any other role, member included, goes to moderator.
                val next = if (person.role == "moderator") "member" else "moderator"
                TextButton(onClick = { onRole(person.user.id, next) }) {
                    Text(if (next == "moderator") "Hacer moderador" else "Quitar moderador")
                }
            }
        }
    }
}

/** One list of call participants in a dialog, each row with its [actions]. */
@Composable
private fun CallPeopleSheet(
    title: String,
    people: List<GroupCallParticipantDto>,
    onClose: () -> Unit,
    actions: @Composable (GroupCallParticipantDto) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column {
                // An empty list shows this line instead of rows.
                if (people.isEmpty()) Text("No hay nadie aquí.")
                people.forEach { person ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val hand = if (person.handRaised) " ✋" else ""
                        Text(person.user.displayName + callRoleLabel(person.role) + hand, modifier = Modifier.weight(1f))
                        actions(person)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Cerrar") } },
    )
}

/**
 * Each label starts with its separator so it can be appended straight after a display name. null,
 * member or any unlisted role gives an empty string.
 */
internal fun callRoleLabel(role: String?): String = when (role) {
    "host" -> " · Anfitrión"
    "moderator" -> " · Moderador"
    else -> ""
}

/** A round call button with its label under it; [primary] is the red hang-up one. */
@Composable
internal fun CallControl(icon: ImageVector, label: String, primary: Boolean, onClick: () -> Unit) {
    // The whole column is one click target with the button role, so the label is part of it. The
    // icon has no content description because the text under it names the button.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(if (primary) Color(0xFFD32F2F) else Color.White.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = Color.White)
        }
        Text(label, color = Color.White, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Hangs up: tells the server ([onEnd]), then leaves the room and closes the overlay. */
internal fun callOverlayHangup(scope: CoroutineScope, onClosed: () -> Unit, onEnd: () -> Unit, room: Room) {
    // onEnd is invoked before disconnectRoom in the same coroutine, so the end is reported before
    // the room is left and the overlay closed.
    scope.launch {
        onEnd()
        disconnectRoom(room, onClosed)
    }
}

internal fun callOverlaySendGroupAction(onAction: (String, String) -> Unit, action: String, userId: String) {
    // Reorders the arguments to the (userId, action) order that the callback takes.
    onAction(userId, action)
}
