package ru.jallevia.klev

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Подготовка выбранных медиа для страницы: фото — JPEG не больше 1600 px по длинной стороне,
 * видео — перекодирование в MP4 и кадр‑превью. Файлы лежат в cacheDir/pick и отдаются
 * странице по /__klev_pick/<name>.
 */
object MediaCompress {
    private const val MAX_SIDE = 1600
    private const val JPEG_QUALITY = 85
    /** Сколько последних файлов хранить в cacheDir/pick. */
    private const val KEEP_FILES = 40
    private const val TRANSCODE_TIMEOUT_MIN = 5L

    private val seq = AtomicInteger(0)

    /** Готовый файл: name и thumb — имена в cacheDir/pick, kind — "image" или "video". */
    data class Picked(
        val name: String,
        val mime: String,
        val file: File,
        val thumb: String?,
        val ready: Boolean,
        val kind: String,
    )

    /** Кадр видео в JPEG; null — кадр не получить. */
    fun grabVideoThumb(ctx: Context, uri: Uri): File? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(ctx, uri)
            val frame = retriever.getFrameAtTime(0L) ?: return null
            writeJpeg(frame, newFile(ctx, "jpg"))
        } catch (_: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    /** Сжать фото или перекодировать видео; null — файл не прочитать. */
    fun ingest(
        ctx: Context,
        uri: Uri,
        video: Boolean,
        previewName: String?,
        onProgress: (String) -> Unit,
    ): Picked? {
        val type = ctx.contentResolver.getType(uri).orEmpty().lowercase()
        if (!video && !type.startsWith("video/")) {
            val bitmap = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return null
            val out = writeJpeg(bitmap, newFile(ctx, "jpg"))
            return Picked(out.name, "image/jpeg", out, null, true, "image")
        }
        val out = newFile(ctx, "mp4")
        onProgress("Сжимаем видео…")
        if (transcode(ctx, uri, out)) {
            onProgress("Видео готово")
            return Picked(out.name, "video/mp4", out, previewName, true, "video")
        }
        onProgress("Не удалось сжать, отправляем как есть")
        // Не сжалось — отдаём исходные байты.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(out).use { input.copyTo(it) }
        } ?: return null
        return Picked(out.name, "video/mp4", out, previewName, false, "video")
    }

    /** Media3 запускается на потоке с Looper — на главном; ждём здесь, в фоне. */
    private fun transcode(ctx: Context, uri: Uri, dest: File): Boolean {
        val ok = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val transformer = AtomicReference<Transformer>()
        Handler(Looper.getMainLooper()).post {
            try {
                Transformer.Builder(ctx)
                    .addListener(TransformerListener(ok, dest, latch))
                    .build()
                    .also { transformer.set(it) }
                    .start(MediaItem.fromUri(uri), dest.absolutePath)
            } catch (_: Exception) {
                latch.countDown()
            }
        }
        if (!latch.await(TRANSCODE_TIMEOUT_MIN, TimeUnit.MINUTES)) {
            // Не уложились — отменяем на главном потоке и ждём отмены, прежде чем писать в dest.
            val cancelled = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                transformer.get()?.cancel()
                cancelled.countDown()
            }
            cancelled.await()
        }
        return ok.get()
    }

    private fun writeJpeg(bitmap: Bitmap, out: File): File {
        val side = maxOf(bitmap.width, bitmap.height)
        val scaled = if (side > MAX_SIDE) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width.toLong() * MAX_SIDE / side).toInt().coerceAtLeast(1),
                (bitmap.height.toLong() * MAX_SIDE / side).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }
        FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return out
    }

    /** Новый файл в cacheDir/pick; имя — только буквы, цифры, '.' и '_'. */
    private fun newFile(ctx: Context, ext: String): File {
        val dir = File(ctx.cacheDir, "pick").apply { mkdirs() }
        pruneOld(dir)
        return File(dir, "klev_${System.currentTimeMillis()}_${seq.incrementAndGet()}.$ext")
    }

    /** Удалить самые старые файлы сверх KEEP_FILES новых. */
    private fun pruneOld(dir: File) {
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        if (files.size <= KEEP_FILES) return
        files.sortedWith(LastModifiedComparator())
            .take(files.size - KEEP_FILES)
            .forEach { it.delete() }
    }
}
