package pe.midanex.app.ui.school

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner

/**
 * Libera la cámara y el analizador de ML Kit al salir del escaneo.
 */
class CameraPreviewDisposable(
    private val analysis: MutableState<ImageAnalysis?>,
    private val provider: MutableState<ProcessCameraProvider?>,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    override fun dispose() {
        // The analyzer is cleared before unbinding, so no frame reaches the scanner closed below;
        // null states mean the camera never started.
        analysis.value?.clearAnalyzer()
        provider.value?.unbindAll()
        scanner.close()
    }
}
