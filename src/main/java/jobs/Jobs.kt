/*
 * Connects coroutine jobs to completion handlers, and launches coroutines with a context picked by
 * a mask.
 */
package jobs

import functional.KindFunction

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class JobHandle(val job: Job) {
    fun onCompletion(handler: KindFunction) {
        // The handler gets null when the job completes normally, and the job's cause otherwise.
        job.invokeOnCompletion { handler(it) }
    }
}

/**
 * With mask 0, context must not be null, or !! throws. With mask 1, a null context is never read.
 */
object Launcher {
    /** launch on scope; bit 1 of mask leaves context at its default. */
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(if (mask and 1 != 0) EmptyCoroutineContext else context!!, block = block)
}
