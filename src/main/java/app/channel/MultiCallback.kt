/*
 * Serves as one callback object for camera, scanner, future, channel and plugin interfaces: kind
 * chooses the branch, and target holds the object that branch casts to and works on. Scanner
 * frames pass through analyze into ML Kit. The task listeners attached there get the frame and the
 * shared close state that ScannerSession.closeFrame uses. resolve attaches a FutureCompleter to
 * its target so a future can be finished later. The camera shutdown branch chains camera release,
 * the repository deinit future and the caller's completer in that order. The reply branches turn
 * raw channel replies into Result values or a key-event handled flag.
 */
package app.channel

import callbacks.StringCallback
import camera.CameraRuntime
import camera.FrameImage
import camera.FrameProxy
import camera.ImageQueueReader
import cameraimpl.CameraControlsImpl
import cameraimpl.CameraRegistry
import cameraimpl.CaptureResult
import cameraimpl.ExposureState
import cameraimpl.FocusState
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageSource
import cameraimpl.WhiteBalanceState
import camerapipe.PresenceFetch
import camerapipe.PresenceMonitor
import camerapipe.ZslReader
import capture.ResultImageInfo
import concurrent.PendingFuture
import functional.KindFunction
import functions.ValueFunction
import futures.FutureCompleter
import futures.FutureResolver
import futureutil.AsyncTransform
import futureutil.CompletedFuture
import futureutil.FuturePropagation
import jobs.JobHandle
import jobs.Launcher
import keyevents.KeyEventResponder
import lifecycle.VoidFunction
import messaging.CallHandler
import messaging.ReplyReceiver
import output.ManualFuture
import output.OutputSurface
import plugin.CallResult
import plugincall.PluginCall
import refs.ValueHolder
import scanner.BarcodeResultHandler
import scanner.NoCameraException
import scanner.ScanFailureHandler
import scanner.ScannerPlugin
import scanner.ScannerSession
import scannerconfig.DetectionSpeed
import support.TaskRunnable
import tasks.CompletionListener
import tasks.DefaultExecutors
import tasks.FailureListener
import tasks.PendingTask
import tasks.PendingTaskImpl
import tasks.SuccessListener
import util.BitmapConverter
import util.CameraLog
import util.Checks
import util.DirectExecutorProvider
import util.FutureAdapter
import util.ImageBitmaps
import viewfilter.ViewPredicate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.Image
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage

import id.bandang.bandang_erp.MainActivity

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

/**
 * The type that target must have depends on which member and kind are called, and a mismatch fails
 * with ClassCastException at the cast.
 */
class MultiCallback(val kind: Int, val target: Any?) : ReplyReceiver, ViewPredicate, FutureResolver,
    ImageAvailableListener, AsyncTransform, ValueFunction, CompletionListener, FailureListener, SuccessListener,
    ZoomSuggestionOptions.ZoomCallback, CallHandler {

    /**
     * Kind 13 is the success listener that analyze attaches to the scan task and forwards the
     * result to BarcodeResultHandler; any other kind forwards to a ValueListener.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            13 -> (target as BarcodeResultHandler).onResult(result)
            else -> (target as ValueListener).onValue(result)
        }
    }

    /**
     * Delegates to the target function and requires its result to be a PendingFuture.
     */
    override fun apply(input: Any?): PendingFuture = (target as KindFunction).invoke(input) as PendingFuture

    fun analyze(frame: FrameProxy) {
        when (kind) {
            // Kind 4 only forwards the frame to another MultiCallback, whose own kind picks the
            // real handling.
            4 -> {
                (target as MultiCallback).analyze(frame)
            }
            else -> {
                val info = frame.info
                val session = target as ScannerSession
                val image: Image? = frame.delegate.mediaImage()
                // A frame without a media image is closed at once and never scanned.
                if (image == null) {
                    frame.close()
                } else {
                    val speed = session.detectionSpeed
                    val errorCallback = session.errorCallback
                    // In NORMAL mode, a frame that arrives while a scan is still marked as
                    // processing is dropped; other speeds scan every frame.
                    if (speed == DetectionSpeed.NORMAL && session.isProcessing) {
                        frame.close()
                    } else {
                        if (speed == DetectionSpeed.NORMAL) {
                            // Setting the flag before scanning makes later frames drop at the
                            // check above. The TaskRunnable posted to the main looper runs after
                            // session.timeoutMs.
                            session.isProcessing = true
                            Handler(Looper.getMainLooper()).postDelayed(TaskRunnable(16, session), session.timeoutMs)
                        }
                        // The holder and the flag are shared by every exit path below and by the
                        // failure and cancel listeners, so closeFrame always gets the same state
                        // whichever path ends the frame.
                        val bitmapHolder = ValueHolder()
                        val closed = AtomicBoolean(false)
                        val inputImage: InputImage = try {
                            if (session.useBitmap) {
                                // The bitmap route converts the frame, recycles the intermediate
                                // bitmap in finally even if conversion throws, and keeps the
                                // converted bitmap in the holder for closeFrame.
                                val bitmap = ImageBitmaps.toBitmap(frame)
                                try {
                                    bitmapHolder.value = BitmapConverter.convert(bitmap)
                                } finally {
                                    bitmap.recycle()
                                }
                                InputImage.fromBitmap(bitmapHolder.value as Bitmap, info.rotationDegrees())
                            } else {
                                session.inputImageFactory.create(image, info.rotationDegrees()) as InputImage
                            }
                        } catch (e: Exception) {
                            // A failure while preparing the input closes the frame and reports the
                            // localized message, falling back to toString when there is none.
                            ScannerSession.closeFrame(closed, bitmapHolder, frame)
                            errorCallback.onError(e.localizedMessage ?: e.toString())
                            return
                        }
                        val scanner = session.barcodeScanner
                        // Without a scanner, the frame is closed silently and no error callback
                        // runs.
                        if (scanner == null) {
                            ScannerSession.closeFrame(closed, bitmapHolder, frame)
                        } else {
                            try {
                                val task = scanner.process(inputImage)
                                val resultHandler = BarcodeResultHandler(session, frame, inputImage, closed, bitmapHolder)
                                val successListener = MultiCallback(13, resultHandler)
                                // The listeners run on DefaultExecutors.main. The failure and
                                // cancel paths get the frame, flag and holder directly, and the
                                // success path gets them through BarcodeResultHandler.
                                val pending = task as PendingTaskImpl
                                val executor = DefaultExecutors.main
                                pending.addSuccessListener(executor, successListener)
                                pending.addFailureListener(executor, ScanFailureHandler(session, closed, bitmapHolder, frame))
                                pending.addCanceledListener(executor) { ScannerSession.closeFrame(closed, bitmapHolder, frame) }
                            } catch (e: Exception) {
                                // Errors thrown while starting the task are handled the same way
                                // as preparation errors.
                                ScannerSession.closeFrame(closed, bitmapHolder, frame)
                                errorCallback.onError(e.localizedMessage ?: e.toString())
                            }
                        }
                    }
                }
            }
        }
    }

    override fun matches(view: View): Boolean {
        // Returns true if the view is an instance of any class in the target array. An empty array
        // gives false, and a null entry throws at the !! check.
        val classes = target as Array<Class<*>?>
        for (viewClass in classes) {
            if (viewClass!!.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun onImageAvailable(reader: ImageSource) {
        when (kind) {
            5 -> {
                val queueReader = target as ImageQueueReader
                // The count is raised under the reader's lock before onImageAvailableInternal
                // runs, so it already includes this image.
                synchronized(queueReader.lock) {
                    queueReader.pendingCount++
                }
                queueReader.onImageAvailableInternal(reader)
            }
            6 -> {
                try {
                    // Kind 6 only logs and closes any image it acquires; an IllegalStateException
                    // from acquiring is ignored.
                    val closeable: AutoCloseable? = reader.acquireLatestImage()
                    CameraLog.d(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (closeable == null)
                    )
                    if (closeable != null) {
                        Checks.verify()
                        CameraLog.w("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $closeable")
                        closeable.close()
                    }
                } catch (e: IllegalStateException) {
                    // Ignored: no image could be acquired.
                }
            }
            else -> {
                val zslReader = target as ZslReader
                try {
                    val latest = reader.acquireLatestImage()
                    if (latest != null) {
                        val ring = zslReader.ringBuffer
                        val info = latest.imageInfo()
                        var evicted: FrameImage? = null
                        val result: CaptureResult? = if (info is ResultImageInfo) {
                            info.result
                        } else {
                            null
                        }
                        // A frame is kept only when it has a capture result whose focus is locked
                        // or passively focused and whose exposure and white balance have both
                        // converged. Any other frame is closed at once.
                        if (result == null || (result.focusState() != FocusState.LOCKED_FOCUSED && result.focusState() != FocusState.PASSIVE_FOCUSED
                                    || (result.exposureState() != ExposureState.CONVERGED || result.whiteBalanceState() != WhiteBalanceState.CONVERGED))) {
                            latest.close()
                        } else {
                            synchronized(ring.lock) {
                                // The ring holds at most three frames. Example: with three queued,
                                // one is dequeued, the latest goes to the front, and the size
                                // stays at 3.
                                if (ring.queue.size >= 3) {
                                    evicted = ring.dequeue()
                                }
                                ring.queue.addFirst(latest)
                            }
                            if (ring.listener != null && evicted != null) {
                                evicted.close()
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    // A failure to acquire is only logged, and only when error logging is enabled.
                    if (CameraLog.isErrorEnabled()) {
                        Log.e("CXCP", "Failed to acquire latest image")
                    }
                }
            }
        }
    }

    override fun resolve(completer: FutureCompleter): Any? {
        when (kind) {
            3 -> {
                val runtime = target as CameraRuntime
                // Shutdown order is: stop the worker, silence the rotation tracker, release the
                // cameras, and only then complete the caller's completer.
                runtime.worker.stop()
                // Only a tracker that was already created is touched, so shutdown never builds one
                // just to disable it.
                if (runtime.rotationProvider.isInitialized()) {
                    val tracker = runtime.rotationProvider.value
                    synchronized(tracker.lock) {
                        tracker.orientationListener.disable()
                        tracker.listeners.clear()
                        tracker.lastRotation = -1
                    }
                }
                val registry = runtime.registry
                val deinit: PendingFuture = synchronized(registry.lock) {
                    // With no cameras, the existing deinit future is reused, or an already
                    // completed future is returned.
                    if (registry.cameras.isEmpty()) {
                        registry.deinitFuture ?: CompletedFuture.EMPTY
                    } else {
                        var future = registry.deinitFuture
                        // The deinit future is created once and shared by repeated calls. Its
                        // completer is stored by the kind 7 branch below.
                        if (future == null) {
                            future = FutureAdapter.create(MultiCallback(7, registry))
                            registry.deinitFuture = future
                        }
                        // Cameras move to releasingCameras before their release starts, and each
                        // release's completion goes to CallbackAction(9, registry, camera).
                        registry.releasingCameras.addAll(registry.cameras.values)
                        for (camera in registry.cameras.values) {
                            camera.release().addListener(CallbackAction(9, registry, camera), DirectExecutorProvider.get())
                        }
                        registry.cameras.clear()
                        future
                    }
                }
                // The caller's completer is finished by CallbackAction(2) only after the deinit
                // future completes, and this runs on the camera executor.
                deinit.addListener(CallbackAction(2, runtime, completer), runtime.cameraExecutor)
                return "CameraX shutdownInternal"
            }
            7 -> {
                val registry = target as CameraRegistry
                synchronized(registry.lock) {
                    // Stores the completer that finishes the deinit future created in the kind 3
                    // branch, under the same registry lock that branch uses.
                    registry.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
            8 -> {
                val future = target as PendingFuture
                // Links the target future to this completer through FuturePropagation on the
                // direct executor.
                FuturePropagation.propagate(false, future, completer, DirectExecutorProvider.get())
                return "nonCancellationPropagating[$future]"
            }
            9 -> {
                val manual = target as ManualFuture
                // The completer is kept on the ManualFuture so the future can be completed later
                // from outside.
                manual.completer = completer
                return "SettableFuture hashCode: " + manual.hashCode()
            }
            10 -> {
                (target as OutputSurface).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            // Passes the completer to KindFunction(4), which is registered to run when the job
            // completes.
            21 -> {
                (target as JobHandle).onCompletion(KindFunction(4, completer))
                return "Job.asListenableFuture"
            }
            else -> {
                val monitor = target as PresenceMonitor
                // Any other kind launches PresenceFetch in the monitor's scope and gives it the
                // completer to finish.
                Launcher.launch(monitor.scope, null, PresenceFetch(monitor, completer, null), 3)
                return "FetchData for PipeCameraPresence0"
            }
        }
    }

    override fun onComplete(task: PendingTask) {
        // Closes the scanner once its task completes, whatever the outcome.
        val scanner = target as BarcodeScanner
        scanner.close()
    }

    override fun onFailure(e: Exception) {
        // Forwards the localized message, or toString when there is none.
        val callback = target as StringCallback
        callback.invoke(e.localizedMessage ?: e.toString())
    }

    override fun onCall(call: PluginCall, result: CallResult) {
        val context: Context = target as MainActivity
        // Only openUrl is handled; any other method is reported as not implemented.
        if (call.method != "openUrl") {
            result.notImplemented()
            return
        }
        val url = call.argument("url") as String?
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            try {
                // NEW_TASK starts the viewer in its own task. If no app handles ACTION_VIEW, the
                // no_browser error is returned instead.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(true)
                return
            } catch (e: ActivityNotFoundException) {
                result.error("no_browser", "Tidak ada browser di perangkat ini", null)
                return
            }
        }
        result.error("bad_url", "Alamat tidak valid", null)
    }

    override fun setZoom(zoomRatio: Float): Boolean {
        val plugin = target as ScannerPlugin
        try {
            // Only a missing camera returns false; a null controls object still returns true
            // without zooming.
            val session = plugin.session!!
            val camera = session.camera ?: throw NoCameraException()
            val controls = camera.controls()
            if (controls != null) {
                (controls as CameraControlsImpl).setZoomRatio(zoomRatio)
            }
            return true
        } catch (e: NoCameraException) {
            return false
        }
    }

    override fun reply(rawReply: Any?) {
        when (kind) {
            0 -> {
                // A list with more than one element is an error triple, and a shorter list, even
                // an empty one, is success. A non-list reply, including null, reports a
                // channel-error.
                val callback = target as ResultCallback
                if (rawReply is List<*>) {
                    if (rawReply.size > 1) {
                        val code = rawReply[0] as String
                        val message = rawReply[1] as String
                        val details = rawReply[2] as String?
                        callback.onResult(Result.failure<Unit>(FlutterError(code, message, details)))
                    } else {
                        callback.onResult(Result.success(Unit))
                    }
                } else {
                    callback.onResult(
                        Result.failure<Unit>(
                            FlutterError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            1 -> {
                // Decodes the reply the same way as kind 0; only the channel named in the
                // connection error differs.
                val callback = target as ResultCallback
                if (rawReply is List<*>) {
                    if (rawReply.size > 1) {
                        val code = rawReply[0] as String
                        val message = rawReply[1] as String
                        val details = rawReply[2] as String?
                        callback.onResult(Result.failure<Unit>(FlutterError(code, message, details)))
                    } else {
                        callback.onResult(Result.success(Unit))
                    }
                } else {
                    callback.onResult(
                        Result.failure<Unit>(
                            FlutterError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            else -> {
                // Reads handled from a JSONObject reply. A null reply or a JSON error leaves it
                // false, and the answer goes to the KeyEventResponder held by the nested
                // MultiCallback.
                val source = target as MultiCallback
                var handled = false
                if (rawReply != null) {
                    try {
                        handled = (rawReply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (source.target as KeyEventResponder).onHandled(handled)
            }
        }
    }

    /**
     * Because of the Void? cast, the result can only be null; any other value makes the cast fail.
     */
    override fun convert(value: Any?): Any? = (target as VoidFunction).invoke(value) as Void?
}
