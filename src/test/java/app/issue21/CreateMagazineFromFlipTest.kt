/*
 * Runs the flip sheet's Create new magazine flow end to end. The test types a caption in the flip
 * sheet and starts the creation form. It submits the form with an empty title and then with a real
 * one. The form's result is handed back to the main activity. The server must then hold a new
 * magazine with the flipped item, the existing magazine must be unchanged, and the sheet must be
 * closed.
 */
package app.issue21

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.issue3.MainScreen
import app.issue5.Home
import app.issue5.Home.Companion.click
import app.issue8.Screen
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.FLMentionEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.ContentServerRule

/** The flip sheet's "Create new magazine": the form, a magazine of its own, the story flipped into it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CreateMagazineFromFlipTest {
    @get:Rule
    val server = ContentServerRule()

    private fun sections() = server.server.state().getAsJsonObject("sections")

    @Test
    fun aStoryIsFlippedIntoTheMagazineCreatedFromTheFlipSheet() {
        Home.signIn(server, "ada@example.com", "secret1")
        val screen = MainScreen(server)
        val items = { id: String -> sections().getAsJsonObject(id).getAsJsonArray("items").map { it.asJsonObject } }
        // Snapshot of the existing magazine's items, taken before any flip, for the final
        // comparison.
        val picks = items("sid/ada/magazine/1")
        screen.idleUntil { Screen.firstCard(screen.activity) != null }
        Screen.itemMenu(screen.activity, "Flip")
        val sheet = screen.activity.bottomSheetLayout.sheetView
        Screen.find(sheet, FLMentionEditText::class.java)!!.setText("For later")
        val list = Screen.find(sheet, RecyclerView::class.java)!!
        server.idleUntil { Home.find(list, "Create new magazine") != null }
        click(list, "Create new magazine")

        val started = shadowOf(screen.activity).nextStartedActivityForResult
        val form = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, started.intent).setup().get()
        val title = Screen.find(form.window.decorView, EditText::class.java)!!
        assertEquals("", title.text.toString())
        val create = Screen.all(form.window.decorView, Button::class.java).single { it.text == "Create" }
        create.performClick()
        // An empty title is refused with a field error, and the form stays open for the second
        // try.
        assertEquals("Enter a title", title.error)
        title.setText("Night reads")
        create.performClick()
        server.idleUntil { form.isFinishing }

        // The form's result code and intent are delivered while the main activity is paused, then
        // it is resumed. This matches the order of a real return from a started-for-result
        // activity.
        screen.controller.pause()
        shadowOf(screen.activity).receiveResult(started.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        screen.controller.resume()
        val created = shadowOf(form).resultIntent.getStringExtra("magazine_id")!!
        server.idleUntil { items(created).isNotEmpty() }
        assertEquals("Night reads", sections().getAsJsonObject(created)["title"].asString)
        assertEquals("For later", items(created).single()["title"].asString)
        // The new item went only into the created magazine. The existing magazine's item ids are
        // unchanged.
        assertEquals(picks.map { it["id"] }, items("sid/ada/magazine/1").map { it["id"] })
        assertNotNull(sections().getAsJsonObject("sid/ada/magazine/2"))
        // Finishing the flow closes the flip sheet.
        assertFalse(screen.activity.bottomSheetLayout.isSheetShowing)
    }
}
