/*
 * Checks the activity's channel handler as the engine would call it. openUrl with an http or https
 * address starts an ACTION_VIEW intent with only FLAG_ACTIVITY_NEW_TASK and replies true. Other
 * schemes or a null url give bad_url, unknown methods give notImplemented, and an address no
 * activity can open gives no_browser. The call helper reduces each reply to one string for plain
 * comparisons.
 */
package id.bandang.bandang_erp

import plugin.CallResult
import plugincall.PluginCall

import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Plays the engine: calls the activity's channel handler and gives back what the result got. */
    private fun call(method: String, url: String?): String {
        // The answer stays empty if the handler does not reply before onCall returns, so a later
        // reply would fail every comparison.
        var answer = ""
        activity.channelHandler.onCall(PluginCall(method, mapOf("url" to url)), object : CallResult {
            override fun success(result: Any?) { answer = "success $result" }

            // Only the error code is kept, so messages may change without breaking these tests.
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }

            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    @Test
    fun openUrlStartsBrowser() {
        assertEquals("success true", call("openUrl", "https://example.org/a"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/a", intent.dataString)
        // The flags are compared whole, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals("success true", call("openUrl", "http://example.org"))
    }

    @Test
    fun otherAddressesAndMethodsAreRefused() {
        assertEquals("error bad_url", call("openUrl", "ftp://x"))
        assertEquals("error bad_url", call("openUrl", null))
        assertEquals("notImplemented", call("other", "https://example.org"))
        // One check after all three calls covers them, since no refused call may have started an
        // activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noBrowser() {
        // Robolectric then makes startActivity throw ActivityNotFoundException when no activity
        // resolves the intent, as here, where no browser is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals("error no_browser", call("openUrl", "https://example.org"))
    }
}
