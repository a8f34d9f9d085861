/*
 * Declares a conversion from any value to any value, as a single function.
 */
package functions

fun interface ValueFunction {
    fun convert(value: Any?): Any?
}
