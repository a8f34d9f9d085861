/*
 * Declares a callback that receives one string value.
 */
package callbacks

fun interface StringCallback {
    fun invoke(value: String)
}
