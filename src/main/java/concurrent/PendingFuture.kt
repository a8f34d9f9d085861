/*
 * Names the Guava future type used across the camera code, with any value type.
 */
package concurrent

import com.google.common.util.concurrent.ListenableFuture

typealias PendingFuture = ListenableFuture<Any?>
