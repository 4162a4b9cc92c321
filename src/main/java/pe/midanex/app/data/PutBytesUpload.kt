package pe.midanex.app.data

import okhttp3.Request

/** Sube los bytes por PUT a la url indicada con el Content-Type dado. */
internal suspend fun putBytesUpload(
    url: String,
    api: AuthApi,
    mimeType: String,
    bytes: ByteArray,
    onProgress: ((Int) -> Unit)?
) {
    val call = api.uploadClient.newCall(
        Request.Builder().url(url).put(PutBytesRequestBody(mimeType, bytes, onProgress)).build()
    )
    // use closes the response; any non-2xx status throws UPLOAD_FAILED carrying the HTTP code.
    call.execute().use { resp ->
        if (!resp.isSuccessful) {
            throw AuthException("UPLOAD_FAILED", "No se pudo subir la imagen (${resp.code})")
        }
    }
}
