// Stand-in for ML Kit's barcode scanner (com.google.mlkit.vision.barcode): ML Kit's models need Play services'
// native code and can't run on the JVM, so the scanner hands the image to ZXing (com.google.zxing:core), which
// finds every QR code in it. Only QR codes are read, the one format the app asks for.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.Closeable

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = setOf(Barcode.FORMAT_QR_CODE)

        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = apply { formats = setOf(format) + more.toSet() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>

    override fun close()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingQrScanner(Barcode.FORMAT_QR_CODE in options.formats)
}

private class ZxingQrScanner(private val readsQr: Boolean) : BarcodeScanner {
    private var closed = false

    override fun process(image: InputImage): Task<List<Barcode>> = Task.of {
        check(!closed) { "El escáner ya se cerró" }
        if (!readsQr) return@of emptyList()
        try {
            QRCodeMultiReader()
                .decodeMultiple(BinaryBitmap(HybridBinarizer(image.luminance)), mapOf(DecodeHintType.TRY_HARDER to true))
                .map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    override fun close() {
        closed = true
    }
}
