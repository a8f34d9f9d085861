/*
 * Checks how MultiCallback, by kind, adapts listeners, functions, class filters, reply handlers
 * and key-event responders.
 */
package app.channel

import functional.KindFunction
import keyevents.KeyEventResponder
import lifecycle.VoidFunction

import android.view.View
import android.widget.TextView

import com.google.common.util.concurrent.Futures

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MultiCallbackTest {
    private val got = mutableListOf<Any?>()

    @Test
    fun listenersGetOutcomes() {
        MultiCallback(0, ValueListener { got += it }).onSuccess("value")
        MultiCallback(0, callbacks.StringCallback { got += it }).onFailure(Exception("failed"))
        // With no message, the exception's toString is passed on: java.lang.IllegalStateException.
        MultiCallback(0, callbacks.StringCallback { got += it }).onFailure(IllegalStateException())
        assertEquals(listOf("value", "failed", "java.lang.IllegalStateException"), got)
    }

    @Test
    fun transformsAndFilters() {
        // Kind 0 over a KindFunction works as an async transform, so "v" becomes a future of "v!".
        assertEquals("v!", MultiCallback(0, KindFunction(0, { v: Any? -> Futures.immediateFuture("$v!") })).apply("v").get())
        val context = RuntimeEnvironment.getApplication()
        val classes = arrayOf<Class<*>?>(TextView::class.java)
        // The Class array matches views of those classes only: a TextView matches and a plain View
        // does not.
        assertTrue(MultiCallback(0, classes).matches(TextView(context)))
        assertFalse(MultiCallback(0, classes).matches(View(context)))
        // The VoidFunction is called with the value, and the conversion gives null.
        assertEquals(null, MultiCallback(0, VoidFunction { got += it; null }).convert("x"))
        assertEquals(listOf("x"), got)
    }

    @Test
    fun instanceRepliesReachCallback() {
        for (kind in 0..1) {
            // Each kind gets three replies, so kind 0 fills got[0..2] and kind 1 fills got[3..5].
            // A success gives null, a triple gives its code and message, and null gives a
            // channel-error.
            MultiCallback(kind, ResultCallback { got += it.exceptionOrNull()?.let { e -> (e as FlutterError).code + " " + e.message } }).run {
                reply(listOf(null))
                reply(listOf("code", "text", null))
                reply(null)
            }
        }
        assertEquals(null, got[0])
        assertEquals("code text", got[1])
        assertTrue((got[2] as String).startsWith("channel-error") && "WebViewPoint" in got[2] as String)
        // got[5] is kind 1's null reply, whose channel-error names X509Certificate.
        assertTrue("X509Certificate" in got[5] as String)
    }

    @Test
    fun keyEventReplyTellsHandledOnce() {
        val responder = MultiCallback(0, KeyEventResponder { got += it })
        // Each reply to kind 2 tells the responder once: true only for handled true, and false for
        // null or a missing field.
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}")).forEach { MultiCallback(2, responder).reply(it) }
        assertEquals(listOf(true, false, false), got)
    }
}
