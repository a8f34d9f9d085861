/*
 * Describes the camera side that the runtime works with: a registry of opened cameras and of those
 * still releasing, an opened camera's release and controls, the reader that hands out images, and
 * the focus, exposure and white-balance states that a capture result reports.
 */
package cameraimpl

import camera.FrameImage
import concurrent.PendingFuture
import futures.FutureCompleter

/** The cameras opened by id, and those being released while the runtime shuts down. */
class CameraRegistry {
    /**
     * Guards releasingCameras and the deinit fields. CallbackAction holds it while it changes
     * them.
     */
    val lock = Any()
    /**
     * Insertion order is kept, so cameras are iterated in the order they were put in.
     */
    val cameras = LinkedHashMap<String, CameraInstance>()
    var deinitFuture: PendingFuture? = null
    val releasingCameras = HashSet<CameraInstance>()
    var deinitCompleter: FutureCompleter? = null
}

/** An opened camera (the device hands it in). */
interface CameraInstance {
    fun release(): PendingFuture

    fun controls(): Any?
}

class CameraControlsImpl {
    var ratio = 1f

    fun setZoomRatio(zoomRatio: Float) {
        ratio = zoomRatio
    }
}

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageSource)
}

/** The camera's image reader. */
fun interface ImageSource {
    fun acquireLatestImage(): FrameImage?
}

class CaptureResult(val focus: FocusState, val exposure: ExposureState, val whiteBalance: WhiteBalanceState) {
    fun focusState() = focus

    fun exposureState() = exposure

    fun whiteBalanceState() = whiteBalance
}

enum class FocusState { SCANNING, LOCKED_FOCUSED, PASSIVE_FOCUSED }

enum class ExposureState { SEARCHING, CONVERGED }

enum class WhiteBalanceState { SEARCHING, CONVERGED }
