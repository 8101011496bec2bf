// Stand-in for Media3 (androidx.media3), which the registry does not serve: only what Klev calls.
// It is a plain stand-in for a video transcoder: start copies the input to the output path as it is,
// then tells the listener onCompleted, or onError when the input can't be read.
package androidx.media3.transformer

import android.content.Context
import androidx.media3.common.MediaItem
import java.io.File

class Transformer private constructor(
    private val context: Context,
    private val listeners: List<Listener>,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}

        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private val context = context.applicationContext
        private val listeners = ArrayList<Listener>()

        fun addListener(listener: Listener): Builder = apply { listeners.add(listener) }

        fun build(): Transformer = Transformer(context, listeners.toList())
    }

    /**
     * Copies on the calling thread and reports before returning; Media3 transcodes in the
     * background and reports later.
     */
    fun start(mediaItem: MediaItem, path: String) {
        val composition = Composition()
        val out = File(path)
        try {
            val input = context.contentResolver.openInputStream(mediaItem.uri)
                ?: throw java.io.FileNotFoundException(mediaItem.uri.toString())
            input.use { src -> out.outputStream().use { src.copyTo(it) } }
        } catch (e: Exception) {
            val error = ExportException("Cannot read ${mediaItem.uri}", e)
            listeners.forEach { it.onError(composition, ExportResult(), error) }
            return
        }
        listeners.forEach { it.onCompleted(composition, ExportResult()) }
    }

    /** start finishes its copy before it returns, so nothing is left running to cancel. */
    fun cancel() {}
}
