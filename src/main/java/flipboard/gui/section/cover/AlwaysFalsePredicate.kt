/*
 * Function object that returns false for every string it is given.
 */
package flipboard.gui.section.cover

internal object AlwaysFalsePredicate : Function1<String, Boolean> {
    override fun invoke(_argument: String): Boolean {
        return false
    }
}
