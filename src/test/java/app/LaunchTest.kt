/*
 * Launches the start activity under Robolectric with the content-server rule active. It then
 * checks that the activity hands off to the home carousel and finishes itself, and that the user's
 * sections arrive from the server in the expected order.
 */
package app

import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun launchReachesHomeCarouselWithTheUsersSections() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        val next = shadowOf(launch).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        assertTrue(launch.isFinishing)
        val user = FlipboardManager.instance.user
        // Sections arrive after the launch returns, so the test waits through the rule until the
        // list is non-empty; comparing at once could see an empty list.
        server.idleUntil { user.sections.isNotEmpty() }
        assertEquals(listOf("Cover Stories", "Technology", "Travel", "Food"), user.sections.map { it.title })
    }
}
