/*
 * Passes the outcome of a Media3 Transformer export to a thread waiting on the latch. Each
 * callback sets ok before counting down, so the waiter sees the result once await returns.
 */
package ru.jallevia.klev

import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class TransformerListener(
    private val ok: AtomicBoolean,
    private val dest: File,
    private val latch: CountDownLatch,
) : Transformer.Listener {
    @UnstableApi
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // A completed export that leaves no file, or one of 64 bytes or less, still counts as a
        // failure.
        ok.set(dest.isFile && dest.length() > 64L)
        latch.countDown()
    }

    @UnstableApi
    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        ok.set(false)
        latch.countDown()
    }
}
