/*
 * Tests the change-email form of UpdateAccountActivity, with results checked in the server's
 * stored record for user 1001. Setup signs in before building the activity, so the form opens on
 * the signed-in account. Teardown signs out because the app's core outlives each test. The field
 * getters look their views up again on every use. emailCalls counts POSTs to that user's email
 * path in the server's call log, so a test can prove how many requests a tap sent.
 */
package app.issue7

import android.widget.TextView
import app.R
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.IconButton
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class ChangeEmailTest {
    @get:Rule
    val server = ContentServerRule()

    private lateinit var page: UpdateAccountActivity
    private val newEmail get() = page.findViewById<TextView>(R.id.change_email_new)
    private val password get() = page.findViewById<TextView>(R.id.change_email_password)
    private val button get() = page.findViewById<IconButton>(R.id.change_email_button)
    /**
     * Only exact matches count, so a request with any other method or path is ignored.
     */
    private fun emailCalls() = server.server.calls().count { it == "POST /users/1001/email" }
    /**
     * The email is read straight from the server's state rather than from the app, which proves
     * the change reached the server.
     */
    private fun serverEmail() = server.server.state().getAsJsonObject("users").getAsJsonObject("1001").get("email").asString

    @Before
    fun openSettingsUpdateAccount() {
        server.signIn("ada@example.com", "secret1")
        page = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
    }

    @After
    fun signOut() = server.signOut()

    @Test
    fun newAddressAndPasswordChangeTheAccountsEmail() {
        // The first two texts on screen are the form's title and the current address.
        assertEquals(listOf("Change email", "ada@example.com"), page.window.decorView.texts().take(2))
        newEmail.text = "ada.new@example.com"
        password.text = "secret1"
        button.performClick()
        // The activity finishes once the change is done, so the test waits on isFinishing rather
        // than for a fixed time.
        server.idleUntil { page.isFinishing }

        assertEquals("ada.new@example.com", serverEmail())
        // The app's own stored account must carry the new address as well.
        assertEquals("ada.new@example.com", FlipboardManager.instance.accounts.getAccount("flipboard")?.email)
    }

    @Test
    fun badAddressOrEmptyPasswordIsRefusedWithItsMessage() {
        val emailLayout = page.findViewById<TextInputLayout>(R.id.change_email_new_input_layout)
        val passwordLayout = page.findViewById<TextInputLayout>(R.id.change_email_password_input_layout)
        // The button starts out disabled. An invalid address and the current address both get the
        // same error, and a password that is typed and then cleared gets Required.
        assertFalse(button.isEnabled)
        newEmail.text = "ada-at-example"
        assertEquals("Enter a valid email address", emailLayout.error)
        newEmail.text = "ada@example.com"
        assertEquals("Enter a valid email address", emailLayout.error)
        newEmail.text = "ada.new@example.com"
        assertNull(emailLayout.error)
        password.text = "x"
        password.text = ""
        assertEquals("Required", passwordLayout.error)
        assertFalse(button.isEnabled)

        // Clicking the disabled button and running the looper must send no request at all.
        button.performClick()
        idle()
        assertEquals(0, emailCalls())
    }

    @Test
    fun aSecondTapWhileTheChangeIsSentSendsNothing() {
        newEmail.text = "ada.new@example.com"
        password.text = "secret1"
        button.performClick()
        // While the request is out, the button's only text is the progress label, and the second
        // tap lands during that time.
        assertEquals(listOf("Updating email…"), button.texts())
        button.performClick()
        server.idleUntil { page.isFinishing }

        // A count of exactly one POST shows that the second tap sent nothing.
        assertEquals(1, emailCalls())
    }

    @Test
    fun aPasswordTheServerRefusesLeavesTheFormOpenForAnotherTry() {
        newEmail.text = "ada.new@example.com"
        password.text = "wrong"
        button.performClick()
        // The refusal has been handled once the request is counted and the button can be clicked
        // again.
        server.idleUntil { emailCalls() == 1 && button.isClickable }

        assertFalse(page.isFinishing)
        assertEquals(listOf("Change email"), button.texts())
        assertTrue(button.isEnabled)
        assertEquals("ada@example.com", serverEmail())
    }
}
