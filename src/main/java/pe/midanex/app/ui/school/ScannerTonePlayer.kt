package pe.midanex.app.ui.school

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reproduce los tonos del escáner.
 *
 * Sin archivos de sonido: usa [ToneGenerator] (beeps del sistema).
 * Cada tono nuevo cancela el anterior.
 */
internal class ScannerTonePlayer {
    private var generator: ToneGenerator? = null
    private var job: Job? = null

    fun play(tone: ScannerTone, scope: CoroutineScope) {
        // Cancelling during a delay drops the second beep of the previous sequence. A tone already
        // started still plays out its duration.
        job?.cancel()
        job = scope.launch {
            // Created on first use. If creation fails nothing plays, and the next call tries
            // again.
            val gen = generator ?: create() ?: return@launch
            try {
                when (tone) {
                    ScannerTone.CONFIRM -> {
                        // 110 ms delay after a 90 ms tone leaves a 20 ms gap. DUPLICATE uses the
                        // reverse order, with 150 after 130.
                        start(gen, ToneGenerator.TONE_DTMF_1, 90)
                        delay(110)
                        start(gen, ToneGenerator.TONE_DTMF_3, 130)
                    }
                    ScannerTone.DUPLICATE -> {
                        start(gen, ToneGenerator.TONE_DTMF_3, 130)
                        delay(150)
                        start(gen, ToneGenerator.TONE_DTMF_1, 190)
                    }
                    ScannerTone.REJECT -> {
                        start(gen, ToneGenerator.TONE_DTMF_5, 120)
                    }
                }
            } catch (e: CancellationException) {
                // CancellationException is a RuntimeException, so without this rethrow a newer
                // play() would log a failure and drop the generator.
                throw e
            } catch (e: RuntimeException) {
                // Un fallo de audio solo queda en el log y suelta el generator.
                Log.w(TAG, "El tono del escáner no se pudo reproducir: ${e.message}")
                release()
            }
        }
    }

    /** startTone puede devolver false: queda en el log, no es un crash. */
    private fun start(gen: ToneGenerator, toneId: Int, durationMs: Int) {
        if (!gen.startTone(toneId, durationMs)) {
            Log.w(TAG, "El equipo no pudo reproducir el tono del escáner (tipo $toneId)")
        }
    }

    /** Suelta el generator (se crea perezoso al primer toque, no al entrar a la app). */
    fun release() {
        job?.cancel()
        job = null
        // A failing release is ignored; the field is cleared anyway so the next play recreates it.
        runCatching { generator?.release() }
        generator = null
    }

    private fun create(): ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME)
            .also { generator = it }
    } catch (e: RuntimeException) {
        // Sin salida de audio: no hay tonos.
        Log.w(TAG, "Sin audio para los tonos del escáner: ${e.message}")
        null
    }

    private companion object {
        const val TAG = "MakiEscaner"
        /** Volumen del generador, en escala 0–100. */
        const val VOLUME = 85
    }
}
