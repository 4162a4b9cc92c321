/*
 * Helpers behind the conversation screen. The screen owns its state, and the helpers that change
 * it take its MutableState holders and write them in place, so the UI recomposes from them.
 * Messages flow from local sends and server replies through mergeMessages into one list. Failed
 * sends keep their clientMsgId, either on the message or in the held pendingUpload, so a retry
 * reuses it and the merge can later drop the local copy. Errors go to the caller through onNotice,
 * with texts the caller passes in. The media part reads, trims and re-encodes video with the
 * platform's extractor, codec and muxer classes before upload.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache
import pe.midanex.app.util.readAtMost
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

// Helpers of the conversation screen that its pieces call.

/**
 * Both lists together, one copy per id (the later list wins, so server edits replace older copies),
 * ordered by createdAt. A local copy still pending or failed goes once the server's copy of the same
 * clientMsgId is there.
 */
internal fun mergeMessages(a: List<ChatMessageDto>, b: List<ChatMessageDto>): List<ChatMessageDto> {
    // Each id's value is overwritten by any later copy, while its slot keeps the first position;
    // the final sort makes that position irrelevant.
    val byId = LinkedHashMap<String, ChatMessageDto>()
    (a + b).forEach { byId[it.id] = it }
    // Holds the clientMsgIds of copies that are neither pending nor failed. Empty ids are left
    // out, so messages without one never knock each other out.
    val confirmed = byId.values.filter { !it.pending && !it.failed && it.clientMsgId.isNotEmpty() }.map { it.clientMsgId }.toSet()
    // For example, a local copy with id tmp-1, clientMsgId c1 and pending set, next to a server
    // copy m9 with clientMsgId c1: c1 is confirmed, so tmp-1 is dropped and m9 stays.
    return byId.values.filterNot { (it.pending || it.failed) && it.clientMsgId in confirmed }.sortedByCreatedAt()
}

/** The list position of message [index]: one further down while the "load older" row leads the list; never below 0. */
internal fun conversationScreenMessageIndexInList(
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageDto>>,
    index: Int,
): Int = (index + if (hasMore.value) 1 else 0).coerceAtLeast(0)

/**
 * The formatters are immutable, so one shared instance serves every call.
 */
private val dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Instant.parse throws on text that is not an ISO-8601 instant. Both callers wrap it in
 * runCatching: dateKey falls back to the first ten characters, and formatTime falls back to an
 * empty string.
 */
private fun local(iso: String) = Instant.parse(iso).atZone(ZoneId.systemDefault())

/** The local day of an ISO time, to put a date line between days. */
internal fun dateKey(createdAt: String): String = runCatching { dayFormat.format(local(createdAt)) }.getOrDefault(createdAt.take(10))

/** "HH:mm" of an ISO time, local. */
internal fun formatTime(createdAt: String): String = runCatching { timeFormat.format(local(createdAt)) }.getOrDefault("")

/** "m:ss". */
internal fun formatAudioDuration(ms: Int?): String {
    // Null and negative lengths count as 0, and partial seconds are cut off, so 61 999 ms becomes
    // 61 s and prints "1:01".
    val seconds = (ms ?: 0).coerceAtLeast(0) / 1000
    // Minutes are not wrapped into hours: 3 600 000 ms prints "60:00".
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** One line that stands for a message in a quote. */
internal fun messagePreview(message: ChatMessageDto): String = when (message.kind) {
    "image" -> "📷 Foto"
    "video" -> "🎬 Video"
    "audio" -> "🎤 Audio"
    "document" -> "📄 ${message.body}"
    "location" -> "📍 Ubicación"
    "contact" -> "👤 ${message.body.split(":", limit = 3).getOrNull(2) ?: "Contacto"}"
    else -> message.body
}

/** Sends a failed text again under its own clientMsgId: the bubble shows "sending" meanwhile. */
internal fun conversationScreenRetry(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageDto>>,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    message: ChatMessageDto,
) {
    // Matched by clientMsgId, not id, so every copy sharing it flips back to pending and loses its
    // failed flag before the resend starts.
    messages.value = messages.value.map { if (it.clientMsgId == message.clientMsgId) it.copy(pending = true, failed = false) else it }
    sending.value = true
    // retryMessage receives the same holders, so it is the one that writes the outcome into
    // messages and sending.
    scope.launch { retryMessage(repository, conversation, message.clientMsgId, message, cache, onNotice, messages, sending) }
}

/** Uploads the failed photo, audio or video again, under the same clientMsgId. */
internal fun conversationScreenRetryUpload(
    pendingUpload: MutableState<PendingUpload?>,
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    onNotice: (String) -> Unit,
    photoError: String,
    photoBusy: MutableState<Boolean>,
    photoProgress: MutableIntState,
    messages: MutableState<List<ChatMessageDto>>,
    audioSendError: String,
    audioBusy: MutableState<Boolean>,
    audioProgress: MutableIntState,
    videoSendError: String,
    videoBusy: MutableState<Boolean>,
    videoProgress: MutableIntState,
) {
    // With no held upload there is nothing to retry. The held entry carries the bytes, size,
    // length, type and clientMsgId of the failed attempt, so nothing is picked or read again.
    val p = pendingUpload.value ?: return
    scope.launch {
        // Any kind other than "image" or "audio" is treated as video, and a PreparedVideo is
        // rebuilt from the held fields.
        when (p.kind) {
            "image" -> sendPhotoUpload(repository, conversation, p.bytes, p.width, p.height, p.clientMsgId, onNotice,
                photoError, photoBusy, photoProgress, pendingUpload, scope, messages)
            "audio" -> uploadAudio(repository, conversation, p.bytes, p.durationMs, p.clientMsgId, onNotice,
                audioSendError, audioBusy, audioProgress, pendingUpload, scope, messages)
            else -> sendVideoUpload(repository, conversation, PreparedVideo(p.bytes, p.mimeType, p.width, p.height, p.durationMs),
                p.clientMsgId, onNotice, videoSendError, videoBusy, videoProgress, pendingUpload, scope, messages)
        }
    }
}

/** Plays an audio message, or stops it when it is the one playing; one plays at a time. */
internal fun conversationScreenToggleAudio(
    onNotice: (String) -> Unit,
    audioPlayError: String,
    playingId: MutableState<String?>,
    player: MutableState<MediaPlayer?>,
    message: ChatMessageDto,
) {
    // Checked before teardown, because teardown clears playingId.
    val same = playingId.value == message.id
    // The current player is stopped whatever was tapped, so at most one player exists. A tap on
    // the message already playing ends here with nothing playing.
    runCatching { player.value?.release() }
    player.value = null
    playingId.value = null
    if (same) return
    val mp = MediaPlayer()
    try {
        mp.setDataSource(message.mediaUrl)
        // Playback starts only after the asynchronous preparation finishes.
        mp.setOnPreparedListener { it.start() }
        mp.setOnCompletionListener {
            // The identity check keeps an old player's callback from clearing the state of a newer
            // player that a later tap started.
            if (player.value === it) { player.value = null; playingId.value = null }
            it.release()
        }
        mp.setOnErrorListener { it, _, _ ->
            if (player.value === it) { player.value = null; playingId.value = null }
            it.release()
            onNotice(audioPlayError)
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener afterwards.
            true
        }
        mp.prepareAsync()
        // The state is set while preparation is still running, so the bubble shows as playing from
        // the tap on.
        player.value = mp
        playingId.value = message.id
    } catch (e: Exception) {
        // If setup fails, the player is released and the state stays as cleared above.
        runCatching { mp.release() }
        onNotice(audioPlayError)
    }
}

/**
 * A first send of a photo draws a new random clientMsgId here, while the retry path reuses the
 * held one.
 */
internal suspend fun uploadPhoto(
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    onNotice: (String) -> Unit,
    photoError: String,
    photoBusy: MutableState<Boolean>,
    photoProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>,
    bytes: ByteArray,
    width: Int,
    height: Int,
) = sendPhotoUpload(repository, conversation, bytes, width, height, UUID.randomUUID().toString(), onNotice, photoError,
    photoBusy, photoProgress, pendingUpload, scope, messages)

/**
 * As with photos, a first video send draws a fresh clientMsgId.
 */
internal suspend fun uploadVideo(
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    onNotice: (String) -> Unit,
    videoSendError: String,
    videoBusy: MutableState<Boolean>,
    videoProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>,
    video: PreparedVideo,
) = sendVideoUpload(repository, conversation, video, UUID.randomUUID().toString(), onNotice, videoSendError, videoBusy,
    videoProgress, pendingUpload, scope, messages)

/**
 * Stops the recorder. With [send] and a recording of at least a second it goes out as a voice note;
 * a shorter one is dropped with [audioTooShort].
 */
internal suspend fun stopRecording(
    onNotice: (String) -> Unit,
    audioTooShort: String,
    scope: CoroutineScope,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    recordingStartedAt: MutableState<Long>,
    recording: MutableState<Boolean>,
    audioSendError: String,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    audioBusy: MutableState<Boolean>,
    audioProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>,
    send: Boolean,
) {
    // MediaRecorder.stop throws when no valid data was recorded, for example when it is stopped
    // right after start. That failure is kept and treated like a too-short note.
    val stopped = runCatching { recorder.value?.stop() }.isSuccess
    // The recorder is released and cleared whatever stop did, so it is never reused.
    runCatching { recorder.value?.release() }
    recorder.value = null
    recording.value = false
    // The recorder state above is reset even when there is no file to delete or send.
    val file = recordingFile.value ?: return
    recordingFile.value = null
    // The length is measured by the wall clock from the stored start. For example, a start at 10
    // 000 and a stop at 10 800 give 800 ms, which is under 1000, so the note is dropped.
    val elapsed = (System.currentTimeMillis() - recordingStartedAt.value).toInt()
    when {
        // A cancel removes the file without any notice.
        !send -> file.delete()
        // Otherwise the file and its measured length go to the other stopRecording overload,
        // together with the upload state.
        !stopped || elapsed < 1000 -> { file.delete(); onNotice(audioTooShort) }
        else -> stopRecording(audioSendError, elapsed, onNotice, file, scope, repository, conversation, audioBusy,
            audioProgress, pendingUpload, messages)
    }
}

/**
 * 50 MiB (52 428 800 bytes) serves as both the read cap and the size limit for videos.
 */
private const val MAX_VIDEO_BYTES = 50L * 1024 * 1024

/** A picked or recorded video read to send: bytes, type, size and length. */
internal fun prepareVideo(context: Context, uri: Uri): PreparedVideo {
    // A provider that returns no stream ends in an IllegalStateException.
    val bytes = context.contentResolver.openInputStream(uri)?.use { readAtMost(it, MAX_VIDEO_BYTES) }
        ?: throw IllegalStateException("No se pudo leer el video")
    // The resolver's type is kept only if it starts with "video/"; any other type, or none, falls
    // back to "video/mp4".
    val mime = context.contentResolver.getType(uri)?.takeIf { it.startsWith("video/") } ?: "video/mp4"
    return preparedVideo(bytes, mime) { it.setDataSource(context, uri) }
}

/** A video file (one just trimmed or compressed) read to send. */
internal fun prepareVideoFile(file: File): PreparedVideo =
    preparedVideo(file.inputStream().use { readAtMost(it, MAX_VIDEO_BYTES) }, "video/mp4") { it.setDataSource(file.path) }

/**
 * Both entry points end here. They differ only in where the bytes come from and in how the
 * retriever is pointed at the source.
 */
private fun preparedVideo(bytes: ByteArray, mime: String, source: (MediaMetadataRetriever) -> Unit): PreparedVideo {
    if (bytes.isEmpty()) throw IllegalStateException("El video está vacío")
    if (bytes.size > MAX_VIDEO_BYTES) throw IllegalStateException("El video es demasiado grande. Recórtalo o comprímelo.")
    val mmr = MediaMetadataRetriever()
    return try {
        // A failure to open the source for metadata is ignored, and the video still goes out, with
        // width, height and duration read as 0.
        runCatching { source(mmr) }
        // A key that is missing, not a number, or failing reads as 0.
        fun meta(key: Int) = runCatching { mmr.extractMetadata(key)?.toIntOrNull() }.getOrNull() ?: 0
        PreparedVideo(bytes, mime, meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
            meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), meta(MediaMetadataRetriever.METADATA_KEY_DURATION))
    } finally {
        // The retriever is released in finally, so a failure while reading metadata does not leak
        // it.
        runCatching { mmr.release() }
    }
}

/** The bytes at [url] (a chat photo or video), read off the main thread. */
internal suspend fun downloadImageBytes(url: String): ByteArray = withContext(Dispatchers.IO) { URL(url).readBytes() }

/** Copies the samples of [src] between [startMs] and [endMs] into [dst] (no re-encoding). */
internal fun trimVideo(src: File, dst: File, startMs: Long, endMs: Long) {
    val extractor = MediaExtractor().apply { setDataSource(src.path) }
    val muxer = MediaMuxer(dst.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    try {
        // check throws IllegalStateException with this message, and the finally still releases the
        // muxer and the extractor.
        check(extractor.trackCount > 0) { "El archivo no tiene video" }
        // Every track, video and audio alike, is selected and mapped from its extractor index to
        // its muxer index. All tracks must be added before muxer.start().
        val out = (0 until extractor.trackCount).associateWith { extractor.selectTrack(it); muxer.addTrack(extractor.getTrackFormat(it)) }
        muxer.start()
        // Times here are in microseconds, hence the ×1000. A trim from 2 000 to 5 000 ms copies
        // from 2 000 000 µs up to the last sample at or before 5 000 000 µs.
        copySamples(extractor, muxer, out, startMs * 1000) { it.sampleTime <= endMs * 1000 }
        muxer.stop()
    } finally {
        runCatching { muxer.release() }
        extractor.release()
    }
}

/**
 * Writes [src] again into [dst] with its video re-encoded at a quarter of its bitrate (at most 1 Mb/s)
 * and its audio copied.
 */
internal fun compressVideo(src: File, dst: File) {
    val extractor = MediaExtractor().apply { setDataSource(src.path) }
    val muxer = MediaMuxer(dst.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    val codecs = mutableListOf<MediaCodec>()
    try {
        val tracks = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
        val videoIndex = tracks.indexOfFirst { it.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/") }
        check(videoIndex >= 0) { "El archivo no tiene video" }
        val input = tracks[videoIndex]
        val width = input.getInteger(MediaFormat.KEY_WIDTH)
        val height = input.getInteger(MediaFormat.KEY_HEIGHT)
        // The target is a quarter of the source bitrate, capped below at 1 Mb/s. For example, 8
        // 000 000 gives 2 000 000, which is capped to 1 000 000, and 2 000 000 gives 500 000. With
        // no bitrate key the target is 1 000 000.
        val bitrate = if (input.containsKey(MediaFormat.KEY_BIT_RATE)) input.getInteger(MediaFormat.KEY_BIT_RATE) / 4 else 1_000_000
        val output = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate.coerceAtMost(1_000_000))
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            // Frames pass from decoder to encoder through byte buffers, not a surface, so the
            // encoder is told to take flexible YUV 4:2:0 input.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        }
        // Each codec is added to codecs as soon as it is created, so the finally releases it even
        // if configure or start throws.
        val decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME)!!).also { codecs += it }.apply { configure(input, null, null, 0) }
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { codecs += it }.apply { configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) }
        decoder.start(); encoder.start()
        val audio = tracks.indices.filter { it != videoIndex && tracks[it].getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
        // Audio tracks are added now, before the muxer starts. The video track can only be added
        // once the encoder reports its output format.
        val audioOut = audio.associateWith { muxer.addTrack(tracks[it]) }
        // Stays -1 until the encoder's format is known, and encoded output is not written before
        // then.
        var videoOut = -1
        val info = MediaCodec.BufferInfo()
        val frameInfo = MediaCodec.BufferInfo()
        // A decoded frame waiting for an encoder input buffer. It is held, not released, so that
        // it is not lost.
        var heldFrame = -1
        extractor.selectTrack(videoIndex)
        var inputDone = false; var decodeDone = false; var encodeDone = false
        // Each pass feeds the decoder one sample, hands one decoded frame to the encoder and
        // drains one encoded buffer. Every wait times out after 10 ms, and the loop ends when the
        // encoder emits end of stream.
        while (!encodeDone) {
            if (!inputDone) {
                val i = decoder.dequeueInputBuffer(10_000)
                if (i >= 0) {
                    val n = extractor.readSampleData(decoder.getInputBuffer(i)!!, 0)
                    // When the extractor runs out, an empty end-of-stream buffer is queued. It
                    // flows through the decoder and the encoder and ends the loop.
                    if (n < 0) { decoder.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                    else { decoder.queueInputBuffer(i, 0, n, extractor.sampleTime, 0); extractor.advance() }
                }
            }
            if (!decodeDone) {
                // A held frame is retried before a new one is dequeued. frameInfo still describes
                // the held frame, because nothing has been dequeued since.
                val o = if (heldFrame >= 0) heldFrame else decoder.dequeueOutputBuffer(frameInfo, 10_000)
                if (o >= 0) {
                    val frame = decoder.getOutputBuffer(o)!!
                    val e = encoder.dequeueInputBuffer(10_000)
                    if (e >= 0) {
                        // The decoder's end-of-stream flag is passed on to the encoder.
                        val end = frameInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val target = encoder.getInputBuffer(e)!!
                        // A frame larger than the encoder's buffer is cut to fit.
                        val size = minOf(frameInfo.size, target.remaining())
                        frame.limit(frameInfo.offset + size); frame.position(frameInfo.offset); target.put(frame)
                        encoder.queueInputBuffer(e, 0, size, frameInfo.presentationTimeUs, if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        decodeDone = end
                        decoder.releaseOutputBuffer(o, false)
                        heldFrame = -1
                    } else heldFrame = o
                }
            }
            val o = encoder.dequeueOutputBuffer(info, 10_000)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer starts only here, once every track has been added.
                videoOut = muxer.addTrack(encoder.outputFormat)
                muxer.start()
            } else if (o >= 0) {
                // Codec-config buffers are not written as samples, since the format added to the
                // muxer already carries that data.
                if (info.size > 0 && videoOut >= 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    muxer.writeSampleData(videoOut, encoder.getOutputBuffer(o)!!, info)
                }
                encodeDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                encoder.releaseOutputBuffer(o, false)
            }
        }
        // The codecs are cleared after release, so the finally does not release them again.
        codecs.forEach { it.release() }; codecs.clear()
        // A second pass over the same extractor then copies the audio tracks unchanged from time
        // 0.
        extractor.unselectTrack(videoIndex)
        audio.forEach { extractor.selectTrack(it) }
        copySamples(extractor, muxer, audioOut, 0L) { true }
        muxer.stop()
    } finally {
        codecs.forEach { runCatching { it.release() } }
        runCatching { muxer.release() }
        extractor.release()
    }
}

/** Copies the samples from [startUs] while [keep] says so, re-timed to start at 0. */
private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, out: Map<Int, Int>, startUs: Long, keep: (MediaExtractor) -> Boolean) {
    // SEEK_TO_PREVIOUS_SYNC lands on the key frame at or before startUs, so a trim can start up to
    // one key-frame interval early. Those earlier samples get time 0 through the coerce below.
    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    // One buffer of 1 048 576 bytes is reused for every sample.
    val buffer = ByteBuffer.allocate(1 shl 20)
    val info = MediaCodec.BufferInfo()
    while (true) {
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) break
        val track = extractor.sampleTrackIndex
        // keep is checked on the sample just read. Samples of all tracks come interleaved, so the
        // first one past the end stops the copy for every track.
        if (!keep(extractor)) break
        // Samples are re-timed from startUs: with startUs at 2 000 000, a sample at 2 500 000 is
        // written at 500 000.
        info.set(0, size, (extractor.sampleTime - startUs).coerceAtLeast(0), extractor.sampleFlags)
        // Samples of a track with no muxer index are skipped.
        out[track]?.let { muxer.writeSampleData(it, buffer, info) }
        // advance() returns false at the end of the data, which ends the copy.
        if (!extractor.advance()) break
    }
}

/** Sends "location:<lat>:<lng>:<label>" as a location message and adds it to the chat. */
internal suspend fun sendLocationMessage(
    repository: AuthRepository,
    dto: ChatConversationDto,
    text: String,
    cache: ChatCache,
    messages: MutableState<List<ChatMessageDto>>,
    onNotice: (String) -> Unit,
) {
    // On success, the server's copy goes through mergeMessages, so the same id never shows twice,
    // and it is also cached. On failure, the exception's message, or a fallback, goes to onNotice.
    runCatching { repository.chatSendStructured(dto.id, text, "location") }
        .onSuccess { sent -> messages.value = mergeMessages(messages.value, listOf(sent)); cache.saveMessage(sent) }
        .onFailure { onNotice(it.message ?: "No se pudo compartir la ubicación") }
}

/** Reports [message] for [reason]; called from a click, so it runs on its own. */
internal fun report(repository: AuthRepository, message: ChatMessageDto, reason: String, onNotice: (String) -> Unit) {
    // A new scope on the Main dispatcher, not tied to the screen, so the report and its notice run
    // even if the screen goes away in the meantime.
    CoroutineScope(Dispatchers.Main).launch {
        runCatching { repository.chatReport(message.id, reason) }
            .onSuccess { onNotice("Reporte enviado. Gracias por avisarnos.") }
            .onFailure { onNotice(it.message ?: "No se pudo enviar el reporte") }
    }
}
