/*
 * Keeps a barcode scanning session's settings, scanner and camera, and closes each analysed frame
 * once its scan ends. The result and failure handlers for one frame share an AtomicBoolean and a
 * ValueHolder. Whichever runs first closes the frame and recycles any bitmap made from it, and the
 * other then does nothing to them.
 */
package scanner

import app.channel.ValueListener
import camera.FrameProxy
import cameraimpl.CameraInstance
import refs.ValueHolder
import scannerconfig.DetectionSpeed
import tasks.FailureListener

import android.graphics.Bitmap
import android.media.Image

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.atomic.AtomicBoolean

/** A barcode scanning session: its settings, scanner and camera; found barcodes go to resultListener. */
class ScannerSession(val errorCallback: ErrorCallback, val resultListener: ValueListener) {
    var detectionSpeed = DetectionSpeed.NORMAL
    /**
     * Volatile, so a write from one thread is seen by reads on any other thread.
     */
    @Volatile var isProcessing = false
    var timeoutMs = 250L
    var useBitmap = false
    /**
     * Builds the input image from a frame's media image and its rotation in degrees.
     */
    var inputImageFactory = ImageFactory(InputImage::fromMediaImage)
    var barcodeScanner: BarcodeScanner? = null
    var camera: CameraInstance? = null

    fun interface ErrorCallback {
        fun onError(message: String)
    }

    fun interface ImageFactory {
        fun create(image: Image, rotationDegrees: Int): Any
    }

    companion object {
        /** Closes frame and recycles the bitmap in holder, once for all who share closed. */
        fun closeFrame(closed: AtomicBoolean, holder: ValueHolder, frame: FrameProxy) {
            // compareAndSet lets only the first caller through, so the frame is never closed
            // twice. A null holder value means no bitmap was made.
            if (closed.compareAndSet(false, true)) {
                frame.close()
                (holder.value as Bitmap?)?.recycle()
            }
        }
    }
}

class ScannerPlugin {
    var session: ScannerSession? = null
}

class NoCameraException : Exception()

class BarcodeResultHandler(val session: ScannerSession, val frame: FrameProxy, val inputImage: InputImage, val closed: AtomicBoolean, val holder: ValueHolder) {
    fun onResult(barcodes: Any?) {
        session.resultListener.onValue(barcodes)
        ScannerSession.closeFrame(closed, holder, frame)
    }
}

class ScanFailureHandler(val session: ScannerSession, val closed: AtomicBoolean, val holder: ValueHolder, val frame: FrameProxy) : FailureListener {
    override fun onFailure(e: Exception) {
        // Falls back to toString when the exception has no localized message.
        session.errorCallback.onError(e.localizedMessage ?: e.toString())
        ScannerSession.closeFrame(closed, holder, frame)
    }
}
