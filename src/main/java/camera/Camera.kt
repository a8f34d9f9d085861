/*
 * Holds the camera runtime's pieces: a scheduler thread, a tracker that turns sensor degrees into
 * display rotations for its listeners, frame wrappers, a reader that drains a counted number of
 * images, and the interfaces through which a preview asks for a surface. RotationTracker and
 * ImageQueueReader each guard their state with their own lock object, and every change to that
 * state happens inside the lock.
 */
package camera

import cameraimpl.CameraRegistry
import cameraimpl.ImageSource
import capture.ResultImageInfo

import android.content.Context
import android.media.Image
import android.os.HandlerThread
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface

import java.util.concurrent.Executor
import java.util.function.Consumer

/** The camera runtime: its scheduler thread (worker), rotation tracking and the cameras it opened. */
class CameraRuntime(val registry: CameraRegistry, val rotationProvider: Lazy<RotationTracker>, val cameraExecutor: Executor) {
    val worker = Worker()

    class Worker {
        // The thread starts as soon as the Worker is built, so each CameraRuntime owns a running
        // thread until stop is called.
        val thread = HandlerThread("CameraX-scheduler").apply { start() }

        fun stop() {
            // quitSafely lets messages that are already due run and then ends the loop. The thread
            // then exits, which is what a join waits for.
            thread.quitSafely()
        }
    }
}

/** Follows the device's rotation (a Surface.ROTATION_ value, -1 while unknown) for its listeners. */
class RotationTracker(context: Context) {
    val lock = Any()
    val listeners = mutableListOf<(Int) -> Unit>()
    /**
     * Starts at -1, so the first known rotation always differs from it and reaches the listeners.
     */
    var lastRotation = -1
    val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            // An unknown orientation changes nothing, so lastRotation keeps its old value.
            if (orientation == ORIENTATION_UNKNOWN) return
            // 90 degrees gives ROTATION_270, 180 gives ROTATION_180 and 270 gives ROTATION_90.
            // Anything from 0 to 44 or from 315 to 359 gives ROTATION_0.
            val rotation = when (orientation) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
            // Listeners run inside the lock, so each call sees lastRotation already updated and
            // two changes never notify at once. Repeated readings of the same rotation notify no
            // one.
            synchronized(lock) {
                if (rotation != lastRotation) {
                    lastRotation = rotation
                    listeners.forEach { it(rotation) }
                }
            }
        }
    }
}

/** A camera image. */
interface FrameImage : AutoCloseable {
    fun imageInfo(): Any?

    fun mediaImage(): Image?
}

/** A frame that image analysis hands in: its image and its info. */
class FrameProxy(val delegate: FrameImage, val info: ResultImageInfo) {
    fun close() = delegate.close()
}

/** Takes from the camera's reader as many images as were counted in pendingCount. */
class ImageQueueReader {
    val lock = Any()
    /**
     * How many images are still owed. Each loop pass uses up one, even when the reader has no
     * image to give.
     */
    var pendingCount = 0
    val images = ArrayDeque<FrameImage>()

    fun onImageAvailableInternal(reader: ImageSource) {
        synchronized(lock) {
            // With pendingCount 2 and a reader that gives one image and then null, images gains
            // one entry and the count ends at 0.
            while (pendingCount > 0) {
                pendingCount--
                reader.acquireLatestImage()?.let { images.add(it) }
            }
        }
    }
}

/** The camera's request for a preview surface of resolution. */
interface PreviewSurfaceRequest {
    val resolution: Size

    fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Any?>)
}

fun interface SurfaceSupplier {
    fun onSurfaceRequested(request: PreviewSurfaceRequest)
}
