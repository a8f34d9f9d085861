/*
 * A manual run rather than a check: it asserts nothing and passes unless the activity or handler
 * throws, leaving its findings on standard output.
 */
package id.bandang.bandang_erp

import plugin.CallResult
import plugincall.PluginCall

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: builds MainActivity and plays the Flutter engine, calling its channel handler with
 * -Dmethod (default openUrl) and -Durl, then prints the answer and the intent started.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without -Durl, the map carries a null url, which the handler sees as given.
        val call = PluginCall(System.getProperty("method", "openUrl"), mapOf("url" to System.getProperty("url")))
        activity.channelHandler.onCall(call, object : CallResult {
            override fun success(result: Any?) = println("success($result)")

            override fun error(code: String, message: String?, details: Any?) = println("error($code, $message, $details)")

            override fun notImplemented() = println("notImplemented()")
        })
        val intent = shadowOf(activity).nextStartedActivity
        // The intent is null when the handler started no activity. Flags print in hex, so
        // FLAG_ACTIVITY_NEW_TASK shows as 0x10000000.
        println(intent?.let { "started ${it.action} ${it.data} flags=0x${Integer.toHexString(it.flags)}" } ?: "no activity started")
    }
}
