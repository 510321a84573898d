/*
 * Wraps a string list as a function: mode 0 returns the element at an Int index, and any other
 * mode appends a String.
 */
package app.bridge

class ListFunction(val target: ArrayList<String>, val mode: Int) : (Any?) -> Any {
    override fun invoke(arg: Any?): Any =
        when (mode) {
            0 -> target[arg as Int]
            1 -> {
                target.add(arg as String)
                Unit
            }
            else -> {
                target.add(arg as String)
                Unit
            }
        }
}
