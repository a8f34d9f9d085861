/*
 * Robolectric tests that feed synthetic QR-code camera frames through the scanner session and
 * check what reaches its result and error callbacks. The qrImage function paints a code into the
 * single grey plane of a 120×120 TestImage. TestFrame counts its close calls, so each test can
 * require exactly one close per frame whatever the outcome. The analyze helper hands a frame in,
 * then drains the main looper so that anything posted there lands in the shared results and errors
 * lists before the assertions. JUnit builds a new instance per test, so those lists and the
 * session start empty each time.
 */
package app.channel

import camera.FrameImage
import camera.FrameProxy
import cameraimpl.CameraControlsImpl
import cameraimpl.CameraInstance
import capture.ResultImageInfo
import refs.ValueHolder
import scanner.ScannerPlugin
import scanner.ScannerSession

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter

import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera's part: a grey (Y plane) image, here of a QR code, and a frame that counts its closes. */
class TestImage(private val size: Int, private val y: ByteArray) : Image() {
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = size
    override fun getHeight() = size
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun close() {}
    /**
     * Only the luminance plane is supplied, and the stub scanner reads only planes[0].
     */
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        // A row stride equal to the width and a pixel stride of 1 mean the buffer is exactly
        // size*size tightly packed bytes.
        override fun getRowStride() = size
        override fun getPixelStride() = 1
        // A fresh wrapper on each call starts at position 0, so every reader sees the whole plane.
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
    })
}

class TestFrame(private val image: Image?, private val info: Any? = null) : FrameImage {
    var closes = 0
    override fun close() { closes++ }
    override fun imageInfo() = info
    override fun mediaImage() = image
}

fun qrImage(text: String, lightOnDark: Boolean = false): Image {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120)
    // Index it maps to x = it % 120 and y = it / 120, so index 121 is (1, 1). A dark module with
    // lightOnDark false becomes 0 (black) and anything else becomes -1, which is 0xFF (white);
    // lightOnDark true swaps them.
    return TestImage(120, ByteArray(120 * 120) { if (matrix[it % 120, it / 120] != lightOnDark) 0 else -1 })
}

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val results = mutableListOf<List<String>>()
    private val errors = mutableListOf<String>()
    /**
     * Each results entry is one scan's list of decoded texts. The cast to ZXing Result holds
     * because the stub scanner completes with those.
     */
    private val session = ScannerSession({ errors += it }, { found -> results += (found as List<*>).map { (it as Result).text } })
        .apply { barcodeScanner = BarcodeScanner() }

    /** Plays the image analysis: hands a frame in and lets the main looper run the listeners. */
    private fun analyze(frame: TestFrame): TestFrame {
        MultiCallback(4, MultiCallback(0, session)).analyze(FrameProxy(frame, ResultImageInfo(null)))
        // Runs everything queued on the main looper so that listeners posted there have run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return frame
    }

    @Test
    fun barcodesFoundReachSession() {
        assertEquals(1, analyze(TestFrame(qrImage("INV-2041"))).closes)
        assertEquals(listOf(listOf("INV-2041")), results)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun bitmapModeReadsLightOnDarkCodes() {
        // In this mode the test expects even an inverted (light on dark) code to decode.
        session.useBitmap = true
        assertEquals(1, analyze(TestFrame(qrImage("SKU-7", lightOnDark = true))).closes)
        assertEquals(listOf(listOf("SKU-7")), results)
    }

    @Test
    fun normalSpeedDropsFramesUntilTimeout() {
        analyze(TestFrame(qrImage("A")))
        assertTrue(session.isProcessing)
        // While the session is still busy with A, frame B is expected to be closed but not
        // scanned.
        assertEquals(1, analyze(TestFrame(qrImage("B"))).closes)
        assertEquals(listOf(listOf("A")), results)
        // Advancing the looper clock by timeoutMs is expected to clear the busy flag, after which
        // C is scanned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(session.timeoutMs))
        assertFalse(session.isProcessing)
        analyze(TestFrame(qrImage("C")))
        assertEquals(listOf(listOf("A"), listOf("C")), results)
    }

    @Test
    fun framesThatCannotBeScannedAreClosed() {
        assertEquals(1, analyze(TestFrame(null)).closes)
        val factory = session.inputImageFactory
        // Reset before each later case so that the frame is not dropped as arriving while busy.
        session.isProcessing = false
        session.inputImageFactory = ScannerSession.ImageFactory { _, _ -> throw IllegalArgumentException("bad image") }
        assertEquals(1, analyze(TestFrame(qrImage("A"))).closes)
        assertEquals(listOf("bad image"), errors)
        session.isProcessing = false
        session.barcodeScanner = null
        // The factory is restored so that the missing scanner is the only difference. The frame is
        // still closed, and no new error or result is expected.
        session.inputImageFactory = factory
        assertEquals(1, analyze(TestFrame(qrImage("A"))).closes)
        assertEquals(1, errors.size)
        assertTrue(results.isEmpty())
    }

    @Test
    fun closedScannerFailsTheScan() {
        // The expected error is the one the stub raises only after close(), so this call must
        // leave the scanner closed.
        MultiCallback(0, session.barcodeScanner).onComplete(object : tasks.PendingTask {})
        assertEquals(1, analyze(TestFrame(qrImage("A"))).closes)
        assertEquals(listOf("BarcodeScanner is closed"), errors)
    }

    @Test
    fun frameClosesOnce() {
        val frame = TestFrame(null)
        val holder = ValueHolder().apply { value = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888) }
        val closed = AtomicBoolean(false)
        // Both calls share one AtomicBoolean, and the test expects only one close, with the held
        // bitmap recycled.
        repeat(2) { ScannerSession.closeFrame(closed, holder, FrameProxy(frame, ResultImageInfo(null))) }
        assertEquals(1, frame.closes)
        assertTrue((holder.value as Bitmap).isRecycled)
    }

    @Test
    fun zoomGoesToCameraControls() {
        val plugin = ScannerPlugin().apply { this.session = this@ScannerTest.session }
        // With no camera set, the zoom request is expected to be refused.
        assertFalse(MultiCallback(0, plugin).setZoom(2f))
        val controls = CameraControlsImpl()
        session.camera = object : CameraInstance {
            // release throws, so the test fails if the zoom path releases the camera.
            override fun release() = throw UnsupportedOperationException()
            override fun controls() = controls
        }
        assertTrue(MultiCallback(0, plugin).setZoom(2.5f))
        assertEquals(2.5f, controls.ratio)
    }
}
