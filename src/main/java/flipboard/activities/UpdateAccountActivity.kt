package flipboard.activities

import app.content.ChangeEmailPage

/**
 * The "update account" screen: changes the email address of the signed-in account.
 */
class UpdateAccountActivity : GenericActivity() {
    override fun createPage(tag: String?): Page = ChangeEmailPage(this)
}
