/*
 * Groups small helpers: making a future from a resolver, a direct executor, Flutter asset keys,
 * camera logging, a main-thread check, and turning a frame's grey plane into a bitmap or inverting
 * one. Both bitmap paths end in BitmapConverter.create.
 */
package util

import camera.FrameProxy
import concurrent.PendingFuture
import futures.FutureCompleter
import futures.FutureResolver

import android.graphics.Bitmap
import android.os.Looper
import android.util.Log

import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture

import java.util.concurrent.Executor

object FutureAdapter {
    /** A new future, whose completer resolver gets. */
    fun create(resolver: FutureResolver): PendingFuture {
        val future = SettableFuture.create<Any?>()
        // The resolver runs before the future is returned, so it already holds the completer by
        // then. Its return value is dropped.
        resolver.resolve(FutureCompleter(future))
        return future
    }
}

object DirectExecutorProvider {
    /**
     * Runs each task at once, on the calling thread.
     */
    fun get(): Executor = MoreExecutors.directExecutor()
}

object StringResolver {
    /** The lookup key of a Flutter asset among the app's assets. */
    fun resolve(name: String): String = "flutter_assets/$name"
}

object CameraLog {
    fun d(tag: String, message: String) = Log.d(tag, message)

    fun w(tag: String, message: String) = Log.w(tag, message)

    fun isErrorEnabled() = Log.isLoggable("CXCP", Log.ERROR)
}

object Checks {
    /** Throws IllegalStateException off the main thread. */
    fun verify() = check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
}

object ImageBitmaps {
    /** The frame's media image, its luminance (Y) plane, as a grey bitmap. */
    fun toBitmap(frame: FrameProxy): Bitmap {
        val image = frame.delegate.mediaImage()!!
        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = image.width
        // Each grey value y goes into red, green and blue with full alpha, so y 0x80 gives
        // 0xFF808080.
        val pixels = IntArray(width * image.height) {
            // The byte offset of pixel it is row it / width times rowStride plus column it % width
            // times pixelStride. Width 4, rowStride 8, pixelStride 1 and it 5 give 9. The and 0xFF
            // turns a signed byte such as -1 into 255.
            val y = buffer.get(it / width * rowStride + it % width * pixelStride).toInt() and 0xFF
            -0x1000000 or y * 0x10101
        }
        return BitmapConverter.create(pixels, width, image.height)
    }
}

object BitmapConverter {
    /** A copy of bitmap with its colours inverted, so a light code on dark reads as dark on light. */
    fun convert(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // xor flips the red, green and blue bits and keeps alpha, so 0xFF202020 becomes
        // 0xFFDFDFDF.
        return create(IntArray(pixels.size) { pixels[it] xor 0xFFFFFF }, bitmap.width, bitmap.height)
    }

    internal fun create(pixels: IntArray, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, width, 0, 0, width, height) }
}
