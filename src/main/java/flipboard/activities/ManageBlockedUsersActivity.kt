/*
 * Builds a vertical list inside a scroll view under a toolbar, fills it with one row per blocked
 * author from the current user state, and shows a single empty message when there are none. Each
 * row's button tells the user service to unmute that author and then removes the row itself, so
 * the list shrinks without a reload; when the last row goes, the empty message is added.
 */
package flipboard.activities

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.model.UserState

/**
 * The blocked users: the Flipboard users whose content the user has muted, each with a button to
 * unblock them.
 */
class ManageBlockedUsersActivity : FlipboardActivity() {

    /**
     * Set in onCreate before showBlockedUsers runs; rows and the empty message are added to it and
     * rows remove themselves from it.
     */
    private lateinit var list: LinearLayout

    override fun getPageName() = "manage_blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply { addView(list) }
        showWithToolbar("Blocked users", scroll)
        showBlockedUsers()
    }

    private fun blockedUsers(): List<UserState.MutedAuthor> {
        // A null at any step of the chain, such as no user state loaded yet, gives an empty list,
        // and the screen shows the empty message.
        val mutedAuthors = appManager.userService.getUserState()?.state?.data?.mutedAuthors ?: return emptyList()
        // Authors with no service name are kept along with the "flipboard" ones; authors muted on
        // other services are left out.
        return mutedAuthors.filter { it.serviceName == null || it.serviceName == "flipboard" }
    }

    private fun showBlockedUsers() {
        // Cleared first, so a second call rebuilds the list and does not add its rows twice.
        list.removeAllViews()
        // 16 dp in pixels. For example, at density 2.0 this is 32, so each row gets 32 px at the
        // sides and 16 px at the top and bottom.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val blocked = blockedUsers()
        if (blocked.isEmpty()) {
            showEmpty()
            return
        }
        for (author in blocked) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding / 2, padding, padding / 2)
            }
            row.addView(TextView(this).apply {
                // Falls back to the username when the author has no display name.
                text = author.authorDisplayName ?: author.authorUsername
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(this).apply {
                text = "Unblock"
                setOnClickListener {
                    appManager.userService.unmuteAuthors(listOf(author))
                    // The row is removed right away, without waiting for the unmute to finish; a
                    // child count of zero then brings up the empty message.
                    list.removeView(row)
                    if (list.childCount == 0) showEmpty()
                }
            })
            list.addView(row)
        }
    }

    private fun showEmpty() {
        val padding = (16 * resources.displayMetrics.density).toInt()
        list.addView(TextView(this).apply {
            text = "You haven't blocked anyone."
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        })
    }
}
