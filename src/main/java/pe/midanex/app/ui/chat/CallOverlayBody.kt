/*
 * Draws the full-screen body of a call overlay in Compose. When isGroupCall is set it shows a
 * participant grid under a header row; otherwise it shows one remote video with a status card and
 * a small local preview. A shared control bar sits at the bottom in both cases. The MutableState
 * holders belong to the caller: reading them here recomposes the body when they change, and the
 * buttons write back to showWaiting, showParticipants, muted and cameraOn. Moderation, raise-hand,
 * mute-all and end go out through callbacks, while the mic and camera toggles run in scope against
 * room.localParticipant.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.GroupCallParticipantDto

/**
 * Only the MutableState parameters can change what an existing instance shows. Plain values such
 * as waitingCount, participants, isHost and canModerate are fixed when the instance is built, so a
 * changed waiting count or participant list needs a new CallOverlayBody.
 */
internal class CallOverlayBody(
    private val isGroupCall: Boolean,
    private val room: Room,
    private val videoCall: Boolean,
    private val canModerate: Boolean,
    private val participants: List<GroupCallParticipantDto>,
    private val onModerate: (String, String) -> Unit,
    private val localTrack: MutableState<VideoTrack?>,
    private val remoteParticipants: MutableState<List<RemoteParticipant>>,
    private val speakingIds: MutableState<Set<String>>,
    private val isHost: Boolean,
    private val showWaiting: MutableState<Boolean>,
    private val waitingCount: Int,
    private val showParticipants: MutableState<Boolean>,
    private val remoteTrack: MutableState<VideoTrack?>,
    private val session: CallCredentialsDto,
    private val onClosed: () -> Unit,
    private val error: MutableState<String?>,
    private val connected: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onRaiseHand: () -> Unit,
    private val onMuteAll: () -> Unit,
    private val onEnd: () -> Unit,
    private val muted: MutableState<Boolean>,
    private val cameraOn: MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example body(),
     * from inside the caller's composition.
     */
    @Composable
    operator fun invoke() {
        // Box stacks its children in declaration order, so the bottom control Column, declared
        // last, draws over the video or grid beneath it.
        Box(
            modifier = Modifier.fillMaxSize(),
            content = {
                if (isGroupCall) {
                    // The grid draws the live LiveKit participants from remoteParticipants, while
                    // the participants DTO list is passed separately as actionParticipants. Mute
                    // and remove each turn the participant's identity into a user id, falling back
                    // to an empty string when identity is null, and hand it to onModerate through
                    // callOverlaySendGroupAction.
                    GroupCallGrid(
                        room = room,
                        localTrack = localTrack.value,
                        videoCall = videoCall,
                        participants = remoteParticipants.value,
                        speakingIds = speakingIds.value,
                        canModerate = canModerate,
                        actionParticipants = participants,
                        onMute = { participant: RemoteParticipant ->
                            callOverlaySendGroupAction(
                                onAction = onModerate,
                                action = "mute",
                                userId = participant.identity?.value ?: ""
                            )
                        },
                        onRemove = { participant: RemoteParticipant ->
                            callOverlaySendGroupAction(
                                onAction = onModerate,
                                action = "remove",
                                userId = participant.identity?.value ?: ""
                            )
                        },
                        // Leaves room for the header row and the call controls.
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(top = 72.dp, bottom = 150.dp)
                    )
                    // The header row sits in the 72 dp band that the grid leaves free at the top.
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only hosts or moderators see the waiting-room button. Tapping it only
                        // sets showWaiting, and whatever observes that state decides what to show.
                        if (isHost || canModerate) {
                            // The label shows waitingCount as captured at construction, not a live
                            // value.
                            TextButton(
                                onClick = {
                                    showWaiting.value = true
                                }
                            ) {
                                WaitingRoomLabel(
                                    waitingCount = waitingCount
                                )
                            }
                        }
                        // Every group-call participant sees the participants button, which only
                        // sets showParticipants.
                        TextButton(
                            onClick = {
                                showParticipants.value = true
                            }
                        ) {
                            ParticipantsLabel(
                                participants = participants
                            )
                        }
                    }
                } else {
                    // In a one-to-one call the remote video fills the screen. It is composed even
                    // when remoteTrack is null, and the status card below covers that case.
                    CallVideo(
                        track = remoteTrack.value,
                        room = room,
                        modifier = Modifier.fillMaxSize()
                    )
                    // The name and status card appear only while no remote track exists and
                    // disappear once remoteTrack.value is set.
                    if (remoteTrack.value == null) {
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            content = {
                                Text(
                                    text = session.call.peer.displayName,
                                    color = Color.White,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.headlineSmall
                                )
                                val status = if (error.value != null) {
                                    // An error message takes precedence over any connection
                                    // status. The enclosing null check on error.value guards this
                                    // read.
                                    error.value!!
                                } else {
                                    // Example: with connected true and videoCall true, the text is
                                    // "Conectando video...". The remote track is necessarily still
                                    // null here, because this card only renders without one.
                                    if (connected.value) {
                                        if (videoCall) "Conectando video..." else "Conectada"
                                    } else {
                                        // Before connecting, session.call.mine picks the text:
                                        // true gives "Llamando..." for an outgoing call, false
                                        // gives "Llamada entrante" for an incoming one.
                                        if (session.call.mine) "Llamando..." else "Llamada entrante"
                                    }
                                }
                                Text(
                                    text = status,
                                    modifier = Modifier.padding(top = 8.dp),
                                    color = Color.White.copy(alpha = 0.8f),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                if (error.value != null) {
                                    // The close button appears only on error and calls onClosed
                                    // directly. Unlike the hang-up control, it does not go through
                                    // callOverlayHangup, so onEnd and room are not passed here.
                                    TextButton(
                                        onClick = { onClosed() },
                                        content = { Text("Cerrar") }
                                    )
                                }
                            }
                        )
                    }
                    // The 104 by 144 dp local preview is pinned top-end, only in video calls that
                    // have a local track. Because it is composed after the full-screen remote
                    // video, it draws on top.
                    if (videoCall && localTrack.value != null) {
                        CallVideo(
                            track = localTrack.value,
                            room = room,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(16.dp)
                                .size(104.dp, 144.dp)
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(bottom = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = {
                        Text(
                            text = session.call.peer.displayName,
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = if (videoCall) "Videollamada" else "Llamada de voz",
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall
                        )
                        Row(
                            modifier = Modifier.padding(top = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(20.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                CallControl(
                                    icon = if (muted.value) Icons.Filled.MicOff else Icons.Filled.Mic,
                                    label = if (muted.value) "Activar micrófono" else "Silenciar",
                                    primary = false,
                                    onClick = {
                                        scope.launch {
                                            // The next state is computed from muted.value at the
                                            // moment the coroutine runs, not at the moment of the
                                            // tap.
                                            val nextMuted = !muted.value
                                            // setMicrophoneEnabled takes the inverse of the muted
                                            // flag. Example: muted false gives nextMuted true,
                                            // which calls setMicrophoneEnabled(false).
                                            room.localParticipant.setMicrophoneEnabled(!nextMuted)
                                            // muted is updated only after the LiveKit call
                                            // returns. If that call throws, the coroutine ends
                                            // first, so the icon and label keep their old state.
                                            muted.value = nextMuted
                                        }
                                    }
                                )
                                if (videoCall) {
                                    // The camera toggle appears only in video calls, so audio
                                    // calls cannot enable the camera from here.
                                    CallControl(
                                        icon = if (cameraOn.value) {
                                            // Videocam means the camera is on, and the label
                                            // beside it offers to turn it off.
                                            Icons.Filled.Videocam
                                        } else {
                                            Icons.Filled.VideocamOff
                                        },
                                        label = if (cameraOn.value) {
                                            "Apagar cámara"
                                        } else {
                                            "Encender cámara"
                                        },
                                        primary = false,
                                        onClick = {
                                            scope.launch {
                                                // The same read-then-apply order as the mic toggle
                                                // is used here, but the flag maps directly: cameraOn
                                                // false gives nextCameraOn true, which calls
                                                // setCameraEnabled(true).
                                                val nextCameraOn = !cameraOn.value
                                                room.localParticipant.setCameraEnabled(nextCameraOn)
                                                // cameraOn changes only after setCameraEnabled
                                                // returns, so a failed call leaves the control
                                                // unchanged.
                                                cameraOn.value = nextCameraOn
                                            }
                                        }
                                    )
                                }
                                if (isGroupCall && !isHost) {
                                    // Raise-hand is shown to any group participant who is not the
                                    // host, and that includes non-host moderators.
                                    TextButton(
                                        onClick = onRaiseHand,
                                        content = { Text("Levantar mano") }
                                    )
                                }
                                if (isGroupCall && isHost) {
                                    // Mute-all is gated on isHost alone, so moderators who are not
                                    // hosts never see it.
                                    TextButton(
                                        onClick = onMuteAll,
                                        content = { Text("Silenciar a todos") }
                                    )
                                }
                                CallControl(
                                    icon = Icons.Filled.CallEnd,
                                    label = "Colgar",
                                    primary = true,
                                    onClick = {
                                        callOverlayHangup(scope, onClosed, onEnd, room)
                                    }
                                )
                            }
                        )
                    }
                )
            }
        )
    }
}
