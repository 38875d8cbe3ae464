package app.content

import androidx.fragment.app.Fragment
import flipboard.activities.FlipboardActivity

/**
 * The base of the app's fragments: gives the hosting FlipboardActivity, if that is what hosts it.
 */
open class BaseFragment : Fragment() {
    /** The host activity when it is a FlipboardActivity and the fragment is attached; else null. */
    val flipboardActivityOrNull: FlipboardActivity?
        get() = activity as? FlipboardActivity
}
