/*
 * Checks, through MultiCallback under Robolectric, that the camera code counts and closes images
 * and keeps converged frames. It also checks that the runtime shuts down in order, that completers
 * are handed out, and that futures follow jobs and camera lists. Each test builds real futures and
 * frames and asserts on the state they leave behind.
 */
package app.channel

import camera.CameraRuntime
import camera.ImageQueueReader
import camera.RotationTracker
import cameraimpl.CameraInstance
import cameraimpl.CameraRegistry
import cameraimpl.CaptureResult
import cameraimpl.ExposureState
import cameraimpl.FocusState
import cameraimpl.WhiteBalanceState
import camerapipe.PresenceMonitor
import camerapipe.ZslReader
import capture.ResultImageInfo
import jobs.JobHandle
import output.ManualFuture
import output.OutputSurface
import ringbuffer.ImageRingBuffer
import util.FutureAdapter

import android.content.Context
import android.hardware.camera2.CameraManager

import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The default info has every state settled, with locked focus. Passing another focus changes
     * only that.
     */
    private fun converged(focus: FocusState = FocusState.LOCKED_FOCUSED) =
        ResultImageInfo(CaptureResult(focus, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED))

    @Test
    fun countedImagesAreTaken() {
        val reader = ImageQueueReader()
        val frame = TestFrame(null)
        // Kind 5 over the reader must take the one offered image and leave no count owed
        // afterwards.
        MultiCallback(5, reader).onImageAvailable { frame }
        assertEquals(listOf(frame), reader.images.toList())
        assertEquals(0, reader.pendingCount)
    }

    @Test
    fun strayImageIsClosed() {
        val frame = TestFrame(null)
        // With no listener on the ring buffer, kind 6 must close the offered frame exactly once.
        MultiCallback(6, ImageRingBuffer(null)).onImageAvailable { frame }
        assertEquals(1, frame.closes)
    }

    @Test
    fun zslKeepsThreeConvergedFrames() {
        val zsl = ZslReader(ImageRingBuffer(ChannelHandler(8)))
        // The first of the four frames is only passively focused, and the rest have locked focus.
        val frames = List(4) { TestFrame(null, converged(if (it == 0) FocusState.PASSIVE_FOCUSED else FocusState.LOCKED_FOCUSED)) }
        frames.forEach { frame -> MultiCallback(0, zsl).onImageAvailable { frame } }
        assertEquals(frames.drop(1).reversed(), zsl.ringBuffer.queue.toList())
        // After four frames, the queue holds frames 1 to 3 with the newest first, and only frame 0
        // is closed, once.
        assertEquals(listOf(1, 0, 0, 0), frames.map { it.closes })
        val unfocused = TestFrame(null, converged(FocusState.SCANNING))
        val exposing = TestFrame(null, ResultImageInfo(CaptureResult(FocusState.LOCKED_FOCUSED, ExposureState.SEARCHING, WhiteBalanceState.CONVERGED)))
        // A frame with scanning focus, one with searching exposure and one built without info must
        // each be closed at once. The three kept frames stay in place.
        listOf(unfocused, exposing, TestFrame(null)).forEach { frame ->
            MultiCallback(0, zsl).onImageAvailable { frame }
            assertEquals(1, frame.closes)
        }
        assertEquals(3, zsl.ringBuffer.queue.size)
    }

    @Test
    fun shutdownReleasesCamerasThenCompletes() {
        val registry = CameraRegistry()
        val releases = List(2) { SettableFuture.create<Any?>() }
        releases.forEachIndexed { i, release ->
            registry.cameras["$i"] = object : CameraInstance {
                override fun release() = release
                override fun controls() = null
            }
        }
        // lastRotation 1 and one listener let the test see the shutdown reset the tracker.
        val tracker = RotationTracker(context).apply { lastRotation = 1; listeners.add {} }
        val runtime = CameraRuntime(registry, lazyOf(tracker), MoreExecutors.directExecutor())
        // Kind 3 over the runtime starts the shutdown. The future it returns ends only when every
        // camera's release has ended.
        val shutdown = FutureAdapter.create(MultiCallback(3, runtime))
        // Waits up to five seconds for the worker thread to end.
        runtime.worker.thread.join(5000)
        assertFalse(runtime.worker.thread.isAlive)
        assertEquals(listOf(-1, 0), listOf(tracker.lastRotation, tracker.listeners.size))
        assertTrue(registry.cameras.isEmpty())
        // With one release done, the other camera is still releasing, so the shutdown future stays
        // pending until the second release ends.
        releases[0].set(null)
        assertFalse(shutdown.isDone)
        releases[1].set(null)
        assertTrue(shutdown.isDone)
        assertNull(registry.deinitFuture)
        // A second shutdown on the now empty registry has nothing to release and is done at once.
        assertTrue(FutureAdapter.create(MultiCallback(3, CameraRuntime(registry, lazy { tracker }, MoreExecutors.directExecutor()))).isDone)
    }

    @Test
    fun registryKeepsDeinitCompleter() {
        val registry = CameraRegistry()
        val deinit = FutureAdapter.create(MultiCallback(7, registry))
        // Kind 7 stores the completer in the registry, so completing it with "done" completes the
        // returned future.
        registry.deinitCompleter!!.set("done")
        assertEquals("done", deinit.get())
    }

    @Test
    fun propagationLeavesSourceUncancelled() {
        val source = SettableFuture.create<Any?>()
        val passed = FutureAdapter.create(MultiCallback(8, source))
        source.set("v")
        assertEquals("v", passed.get())
        val other = SettableFuture.create<Any?>()
        // Cancelling the passed future, even with interrupt, must leave the source uncancelled.
        FutureAdapter.create(MultiCallback(8, other)).cancel(true)
        assertFalse(other.isCancelled)
    }

    @Test
    fun completersAreHandedOut() {
        val manual = ManualFuture()
        val future = FutureAdapter.create(MultiCallback(9, manual))
        // Kinds 9 and 10 store the completer in the ManualFuture and in the OutputSurface, so
        // setting it from there completes the future.
        manual.completer!!.set(5)
        assertEquals(5, future.get())
        val surface = OutputSurface()
        val closed = FutureAdapter.create(MultiCallback(10, surface))
        surface.closeCompleter!!.set(null)
        assertTrue(closed.isDone)
    }

    @Test
    fun jobFutureFollowsJob() {
        val job = Job()
        // Kind 21 ties the future to the job: pending while the job runs, null on normal
        // completion, and cancelled when the job is cancelled.
        val future = FutureAdapter.create(MultiCallback(21, JobHandle(job)))
        assertFalse(future.isDone)
        job.complete()
        assertNull(future.get())
        val cancelled = Job()
        val cancelledFuture = FutureAdapter.create(MultiCallback(21, JobHandle(cancelled)))
        cancelled.cancel()
        assertTrue(cancelledFuture.isCancelled)
    }

    @Test
    fun presentCamerasAreFetched() {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        listOf("0", "1").forEach { shadowOf(manager).addCamera(it, ShadowCameraCharacteristics.newCameraCharacteristics()) }
        // Unconfined runs the fetch right away on the calling thread. The ids must come back in
        // the order they were added.
        val ids = FutureAdapter.create(MultiCallback(0, PresenceMonitor(CoroutineScope(Dispatchers.Unconfined), manager)))
        assertEquals(listOf("0", "1"), ids.get())
    }
}
