/*
 * Wraps a Guava settable future so that code can complete it without holding the future itself.
 */
package futures

import com.google.common.util.concurrent.SettableFuture

/** Completes one future, once: with a value, a failure or a cancel. */
class FutureCompleter(private val future: SettableFuture<Any?>) {
    fun set(value: Any?) = future.set(value)

    fun setException(t: Throwable) = future.setException(t)

    /**
     * false means a running task is not interrupted.
     */
    fun setCancelled() = future.cancel(false)
}

/** Gets the completer of a new future; what it returns is only a label. */
fun interface FutureResolver {
    fun resolve(completer: FutureCompleter): Any?
}
