/*
 * Holds the completers that let an owner finish a manual future, or a surface's close future,
 * later.
 */
package output

import futures.FutureCompleter

/** A future that its owner completes by hand through completer. */
class ManualFuture {
    var completer: FutureCompleter? = null
}

/** A camera output surface; closeCompleter completes its close future. */
class OutputSurface {
    var closeCompleter: FutureCompleter? = null
}
