/*
 * Signs in as a user with muted sources and opens the Technology list. It taps Manage hidden on
 * the Muted sources card and checks that MuteActivity is started. It then checks that no card
 * shows the muted text. The section's items keep the muted item but drop the invalid one.
 */
package app.issue4

import app.issue4.Screen.Companion.textView
import app.issue4.Screen.Companion.texts
import flipboard.activities.MuteActivity
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HiddenItemsTest {
    @get:Rule
    val server = ContentServerRule()

    /** The app's user outlives a test: the next one starts signed out again. */
    @After
    fun signOut() = FlipboardManager.instance.logout()

    @Test
    fun mutedItemsFoldIntoTheManageCardAndInvalidItemsAreDropped() {
        Screen.signIn(server, "ada@example.com", "secret1")
        // Built after sign-in, so the list loads the signed-in user's section.
        val screen = Screen(server)
        val list = screen.list("topic/technology")

        textView(screen.card(list, "Muted sources"), "Manage hidden").performClick()
        // The started activity's class is compared by name; `component` may be null, which fails
        // the comparison.
        assertEquals(MuteActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component?.className)
        // No card shows the muted text; it is only folded into the Muted sources card.
        assertTrue(screen.cards(list).none { texts(it).any { text -> text.contains("Miracle chip") } })

        val items = FlipboardManager.instance.user.getSectionById("topic/technology").items.map { it.idString }
        // The section's own items still hold tech-spam-1, so it is hidden only from the cards.
        // tech-empty-1 is gone from the items themselves.
        assertTrue(items.contains("tech-spam-1") && !items.contains("tech-empty-1"))
    }
}
