/*
 * Checks ChannelHandler's message and reply kinds, its surface supplier, its cipher choice and its
 * small functions, under Robolectric so that WebView, Surface and logging classes work.
 */
package app.channel

import camera.PreviewSurfaceRequest
import insets.WindowInsetsState
import lifecycle.InitResult
import plugin.CipherKey
import plugincall.PluginCall
import support.AlternateStorageCipher

import android.util.Size
import android.view.Surface
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient

import com.it_nomads.fluttersecurestorage.ciphers.e_2

import java.util.concurrent.Executor
import java.util.function.Consumer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    /**
     * Sends the message to a ChannelHandler of the given kind and returns whatever it replied, or
     * null if it never replied.
     */
    private fun message(kind: Int, message: List<Any?>): Any? {
        var reply: Any? = null
        ChannelHandler(kind).onMessage(message, PluginCall(null, null) { reply = it })
        return reply
    }

    @Test
    fun flagHandlerSetsConfigurableClient() {
        val client = ConfigurableWebViewClient()
        // A successful set replies [null], and the client then answers true for URL overrides.
        assertEquals(listOf(null), message(5, listOf(client, true)))
        assertTrue(client.shouldOverrideUrlLoading(null, null as WebResourceRequest?))
        // A plain WebViewClient has no flag to set, so the reply is a three-element error whose
        // first element is IllegalStateException.
        val error = message(5, listOf(WebViewClient(), true)) as List<*>
        assertEquals(listOf("IllegalStateException", 3), listOf(error[0], error.size))
    }

    @Test
    fun assetNameResolves() {
        // Kind 0 replies with the name resolved under flutter_assets, in a one-element list.
        assertEquals(listOf("flutter_assets/images/logo.png"), message(0, listOf("images/logo.png")))
    }

    @Test
    fun webViewClientRepliesReportOnlyErrors() {
        // An error triple is logged as code: text (null).
        ChannelHandler(0).reply(listOf("code", "text", null))
        // [null] is a success and logs nothing.
        ChannelHandler(1).reply(listOf(null))
        // A null reply logs a channel-error that names WebViewClient.doUpdateVisitedHistory.
        ChannelHandler(4).reply(null)
        val logs = ShadowLog.getLogsForTag("PigeonErrors").map { it.msg }
        assertEquals(2, logs.size)
        assertEquals("code: text (null)", logs[0])
        assertTrue(logs[1].startsWith("channel-error") && "WebViewClient.doUpdateVisitedHistory" in logs[1])
    }

    @Test
    fun surfaceSupplierProvidesReleasableSurface() {
        var given: Surface? = null
        var cleanup: Consumer<Any?>? = null
        var inline = false
        ChannelHandler(0).onSurfaceRequested(object : PreviewSurfaceRequest {
            override val resolution = Size(64, 48)

            override fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Any?>) {
                executor.execute { inline = surface.isValid }
                given = surface
                cleanup = listener
            }
        })
        // true here shows that the executor ran the task inline, while the surface was still
        // valid.
        assertTrue(inline)
        cleanup!!.accept(null)
        // Accepting the cleanup result must release the surface.
        assertFalse(given!!.isValid)
    }

    @Test
    fun cipherFactoryPicksByKind() {
        val context = RuntimeEnvironment.getApplication()
        val key = object : CipherKey {}
        val alternate = ChannelHandler(15).d(context, key) as AlternateStorageCipher
        val default = ChannelHandler(0).d(context, key) as e_2
        // A single list compares both ciphers' context and key with the ones passed in.
        assertEquals(listOf(context, key, context, key), listOf(alternate.context, alternate.key, default.context, default.key))
    }

    @Test
    fun smallFunctions() {
        val insets = WindowInsetsState()
        // The insets come back as the same object.
        assertSame(insets, ChannelHandler(0).onInsets(insets))
        val context = RuntimeEnvironment.getApplication()
        // A view matches when it reports focus, and a plain View has none.
        assertTrue(ChannelHandler(0).matches(object : View(context) { override fun hasFocus() = true }))
        assertFalse(ChannelHandler(0).matches(View(context)))
        // Kind 14 converts anything to InitResult.VALUE, and kind 0 converts it to null.
        assertEquals(InitResult.VALUE, ChannelHandler(14).convert(null))
        assertNull(ChannelHandler(0).convert(null))
    }
}
