package pe.midanex.app.util

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads [input] until its end or until more than [limit] bytes are read, so a size check on the
 * result still sees a file that is too large without holding all of it in memory.
 */
internal fun readAtMost(input: InputStream, limit: Long): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (out.size() <= limit) {
        val n = input.read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}
