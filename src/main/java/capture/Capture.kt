/*
 * Carries a frame's capture result and rotation, and releases a preview surface and its texture
 * once the camera reports it is done with them.
 */
package capture

import cameraimpl.CaptureResult

import android.graphics.SurfaceTexture
import android.view.Surface

import java.util.function.Consumer

/** A frame's info: the capture result it came from, and its rotation. */
class ResultImageInfo(val result: CaptureResult?, private val rotation: Int = 0) {
    fun rotationDegrees() = rotation
}

/** Kind 0 releases a preview surface and its texture once the camera is done with them. */
class SurfaceCleanup(val kind: Int, val surface: Surface, val texture: SurfaceTexture) : Consumer<Any?> {
    override fun accept(result: Any?) {
        when (kind) {
            // The surface is released first, then the texture. Other kinds do nothing.
            0 -> {
                surface.release()
                texture.release()
            }
        }
    }
}
