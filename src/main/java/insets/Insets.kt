/*
 * Declares window-insets state and a listener that receives it and returns the insets to use.
 */
package insets

class WindowInsetsState

fun interface InsetsListener {
    fun onInsets(insets: WindowInsetsState): WindowInsetsState
}
