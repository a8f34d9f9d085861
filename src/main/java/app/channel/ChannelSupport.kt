/*
 * Bridges the Flutter side and Android. Errors that come back from Dart are logged as code,
 * message and details, and callback interfaces carry call outcomes and values. A WebView client
 * answers URL overrides from a flag that Dart sets, and CallbackAction runs the last steps of
 * camera release and of runtime shutdown as a Runnable.
 */
package app.channel

import cameraimpl.CameraRegistry
import futures.FutureCompleter

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * An error that Dart sent back, or that goes back to Dart, as the triple code, message, details.
 */
class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()

/**
 * Reports errors that come back from Dart where no caller waits for them: they are logged.
 */
object PigeonErrors {
    fun reportError(error: FlutterError) {
        // The log line reads code: message (details), so code "code", message "text" and no
        // details give code: text (null).
        Log.e("PigeonErrors", "${error.code}: ${error.message} (${error.details})")
    }

    fun reportChannelError(code: String, message: String, details: Any?) = reportError(FlutterError(code, message, details))
}

fun interface ResultCallback {
    fun onResult(result: Result<Unit>)
}

fun interface ValueListener {
    fun onValue(value: Any?)
}

/**
 * A WebViewClient whose shouldOverrideUrlLoading answers the value that Dart set.
 */
open class ConfigurableWebViewClient : WebViewClient() {
    /**
     * Starts false, so until Dart sets it, both overloads let the WebView load each URL itself.
     */
    var returnValueForShouldOverrideUrlLoading = false

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        returnValueForShouldOverrideUrlLoading

    @Deprecated("Older WebViews call this form.")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = returnValueForShouldOverrideUrlLoading
}

/**
 * Kind 9 ends the release of camera b in registry a: the last one to finish completes the
 * registry's deinit future. Kind 2 completes the shutdown completer b of runtime a.
 */
class CallbackAction(val kind: Int, val a: Any?, val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            9 -> {
                val registry = a as CameraRegistry
                // Removing the camera and checking for an empty set happen under one lock, so two
                // releases that end together cannot both see the set empty.
                synchronized(registry.lock) {
                    registry.releasingCameras.remove(b)
                    // Only the camera that empties the set completes the future. With two
                    // releasing, the first to finish leaves one behind and does nothing more.
                    // deinitCompleter must be set whenever this can happen, or !! throws.
                    if (registry.releasingCameras.isEmpty()) {
                        registry.deinitCompleter!!.set(null)
                        registry.deinitCompleter = null
                        registry.deinitFuture = null
                    }
                }
            }
            2 -> (b as FutureCompleter).set(null)
        }
    }
}
