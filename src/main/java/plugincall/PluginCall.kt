/*
 * Wraps one call from Dart with its name, its arguments and a way to send back a reply.
 */
package plugincall

import messaging.ReplyReceiver

/**
 * A method call or message from Dart: arguments is a map for a method call. reply hands a value
 * back to the sender.
 */
class PluginCall(val method: String?, val arguments: Any?, private val sender: ReplyReceiver? = null) {
    /**
     * Null arguments give null. Arguments that are not a map throw ClassCastException.
     */
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)

    fun reply(value: Any?) {
        sender?.reply(value)
    }
}
