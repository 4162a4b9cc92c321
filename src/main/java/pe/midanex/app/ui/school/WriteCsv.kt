/*
 * Overwrites the file with the CSV text, running the blocking write on the IO dispatcher.
 */
package pe.midanex.app.ui.school

import java.io.File

internal suspend fun writeCsv(file: File, csv: String) = kotlinx.coroutines.Dispatchers.IO.let {
    kotlinx.coroutines.withContext(it) { file.writeText(csv) }
}
