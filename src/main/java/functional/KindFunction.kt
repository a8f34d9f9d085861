/*
 * Turns one object into a function of one value, choosing by kind what that object does with the
 * value.
 */
package functional

import futures.FutureCompleter

import java.util.concurrent.CancellationException

/**
 * Kind 4 settles the completer in target from a job's completion cause. Other kinds apply the
 * function that target is.
 */
class KindFunction(val kind: Int, val target: Any?) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        4 -> {
            val completer = target as FutureCompleter
            when (value) {
                // A null cause means the job ended normally. Cancelling a Job gives a
                // CancellationException cause, so the future is cancelled rather than failed.
                null -> completer.set(null)
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(value as Throwable)
            }
        }
        else -> (target as (Any?) -> Any?)(value)
    }
}
