package pe.midanex.app.ui.school

import java.io.File

private suspend fun writePdf(file: File, bytes: ByteArray) {
    // Overwrites any existing contents. The parent directory must already exist.
    file.writeBytes(bytes)
}
