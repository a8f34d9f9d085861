/*
 * Lists the cameras that the system reports into a future's completer, on a coroutine. The frame
 * buffer for zero-shutter-lag capture is kept alongside.
 */
package camerapipe

import futures.FutureCompleter
import ringbuffer.ImageRingBuffer

import android.hardware.camera2.CameraManager

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

/** Watches which cameras are present; fetches run on scope. */
class PresenceMonitor(val scope: CoroutineScope, val cameraManager: CameraManager)

/** Sets completer to the ids of the cameras present, or to the failure of asking for them. */
class PresenceFetch(val monitor: PresenceMonitor, val completer: FutureCompleter, continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // cameraIdList gives an array, which is copied to a list in the same order. Any
            // Exception raised while asking fails the future instead of escaping the coroutine.
            completer.set(monitor.cameraManager.cameraIdList.toList())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}

/** Keeps the last converged frames for zero-shutter-lag capture. */
class ZslReader(val ringBuffer: ImageRingBuffer)
