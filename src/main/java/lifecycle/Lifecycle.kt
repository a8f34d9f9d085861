/*
 * Declares a one-value function, and a result type with a single value.
 */
package lifecycle

fun interface VoidFunction {
    fun invoke(value: Any?): Any?
}

enum class InitResult {
    VALUE
}
