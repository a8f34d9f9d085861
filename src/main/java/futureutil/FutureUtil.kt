/*
 * Holds shared future helpers: an already finished empty future, and a listener that copies one
 * future's outcome into another future's completer.
 */
package futureutil

import concurrent.PendingFuture
import futures.FutureCompleter

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

typealias AsyncTransform = AsyncFunction<Any?, Any?>

object CompletedFuture {
    // Done from the start with null, so get never blocks, and one instance is shared.
    val EMPTY: PendingFuture = Futures.immediateFuture(null)
}

object FuturePropagation {
    /**
     * Passes the outcome of future on to completer. Only the false form of propagateCancellation
     * is used: cancelling the completer's future leaves future alone.
     */
    fun propagate(propagateCancellation: Boolean, future: PendingFuture, completer: FutureCompleter, executor: Executor) {
        future.addListener({
            try {
                // getDone does not block here, because the listener runs only once future is done.
                // A failure surfaces as an ExecutionException, and its cause is passed on
                // unwrapped.
                completer.set(Futures.getDone(future))
            } catch (e: ExecutionException) {
                completer.setException(e.cause!!)
            } catch (e: CancellationException) {
                completer.setCancelled()
            }
        }, executor)
    }
}
