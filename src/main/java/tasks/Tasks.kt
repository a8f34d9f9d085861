/*
 * Implements a small task that ends once and tells its listeners through executors, plus a
 * main-thread executor. Setting the outcome records it and runs the waiting listeners. Adding a
 * listener either queues it while the task is pending or runs its check at once.
 */
package tasks

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

interface PendingTask

fun interface SuccessListener {
    fun onSuccess(result: Any?)
}

fun interface FailureListener {
    fun onFailure(e: Exception)
}

fun interface CompletionListener {
    fun onComplete(task: PendingTask)
}

/**
 * A task that completes once, with a result, a failure or a cancel. Each listener runs on its
 * executor if the task ends its way, also when added after the end.
 */
class PendingTaskImpl : PendingTask {
    private var outcome: Any? = null
    private var state = 0 // 0 pending, 1 success, 2 failure, 3 cancelled
    private val waiting = mutableListOf<() -> Unit>()

    fun setResult(result: Any?) = finish(1, result)

    fun setException(e: Exception) = finish(2, e)

    fun cancel() = finish(3, null)

    private fun finish(end: Int, value: Any?) {
        val ready = synchronized(this) {
            // This return leaves finish, so only the first of setResult, setException and cancel
            // counts. Later calls are ignored.
            if (state != 0) return
            state = end
            outcome = value
            waiting.toList()
        }
        // Waiting listeners are copied under the lock and run outside it. A listener that adds
        // another listener therefore changes the list, not the copy being run.
        ready.forEach { it() }
    }

    fun addSuccessListener(executor: Executor, listener: SuccessListener) = on(1, executor) { listener.onSuccess(outcome) }

    fun addFailureListener(executor: Executor, listener: FailureListener) = on(2, executor) { listener.onFailure(outcome as Exception) }

    fun addCanceledListener(executor: Executor, listener: Runnable) = on(3, executor) { listener.run() }

    private fun on(end: Int, executor: Executor, action: () -> Unit): PendingTaskImpl {
        // Each check runs its listener only if the task ended its way. After setException, a
        // success listener does nothing and a failure listener gets the exception.
        val run = { if (state == end) executor.execute(action) }
        synchronized(this) {
            if (state == 0) {
                waiting.add(run)
                return this
            }
        }
        // Reached only after the task has ended, so the check runs at once.
        run()
        return this
    }
}

object DefaultExecutors {
    /**
     * Each task is posted to the main looper through a new Handler, so it runs later on the main
     * thread and never inline.
     */
    val main = Executor { Handler(Looper.getMainLooper()).post(it) }
}
