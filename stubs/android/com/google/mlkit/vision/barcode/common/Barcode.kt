// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common): one code found in an image, as the
// ZXing-backed stand-in scanner reports it.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
