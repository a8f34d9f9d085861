/*
 * Holds one mutable value so that lambdas can share and change it.
 */
package refs

class ValueHolder {
    var value: Any? = null
}
