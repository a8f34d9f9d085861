/*
 * Declares the callback that is told whether a key event was handled.
 */
package keyevents

fun interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}
