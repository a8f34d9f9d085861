/*
 * Declares how a method call is answered, and the key type that a cipher is made with.
 */
package plugin

/** Answers a method call: once, with one of the three. */
interface CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

/** The key cipher that the secure-storage plugin hands in. */
interface CipherKey
