/*
 * Declares the three callbacks through which Dart's messages, calls and replies reach Android
 * code.
 */
package messaging

import plugin.CallResult
import plugincall.PluginCall

/** The callback that gets Dart's reply to a message sent on a channel. */
fun interface ReplyReceiver {
    fun reply(rawReply: Any?)
}

/** Handles a message that Dart sent on a message channel. */
fun interface MessageReceiver {
    /**
     * The answer goes back through reply.reply, which hands it to the sender.
     */
    fun onMessage(message: Any?, reply: PluginCall)
}

/** Handles a call that Dart made on a method channel. */
fun interface CallHandler {
    fun onCall(call: PluginCall, result: CallResult)
}
