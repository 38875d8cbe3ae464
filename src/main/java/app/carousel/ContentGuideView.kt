package app.carousel

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.ui.bindTo
import app.util.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.gui.AvatarChooser
import flipboard.gui.ContentHolder
import flipboard.service.FlipboardManager
import flipboard.service.User

/**
 * The profile tab's content guide: the user's picture and name, then the sections the user
 * follows, each opening its feed on a tap, kept up to date with the user's syncs.
 */
class ContentGuideView(private val activity: FlipboardActivity) : ContentHolder {

    private val adapter = SectionRowsAdapter("content_guide")
    private val titleView = TextView(activity).apply {
        setText(R.string.profile_title)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        val padding = dp(16)
        setPadding(padding, padding, padding, padding / 2)
    }
    /** The way to the app's settings, beside the title. */
    private val settingsView = TextView(activity).apply {
        setText(R.string.settings_title)
        val padding = dp(16)
        setPadding(padding, padding, padding, padding / 2)
        setOnClickListener { activity.startActivity(Intent(activity, SettingsActivity::class.java)) }
    }
    private val nameView = TextView(activity).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val padding = dp(16)
        setPadding(padding, 0, padding, padding / 2)
    }
    /** The signed-in user's picture: a tap takes, picks or removes it (AvatarChooser). */
    private val avatarView = ImageView(activity)
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = this@ContentGuideView.adapter
    }

    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(avatarView, LinearLayout.LayoutParams(dp(72), dp(72)).apply { setMargins(dp(16), dp(16), 0, 0) })
        addView(LinearLayout(activity).apply {
            addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(settingsView)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(nameView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        if (FlipboardManager.instance.user.isLoggedIn) {
            // A new picture is kept on the server; the user is loaded again to hold its URL.
            AvatarChooser(activity, avatarView) { FlipboardManager.instance.user.sync() }
        } else {
            avatarView.visibility = View.GONE
        }
        // Each finished sync of the user's sections refreshes the list while the view is shown.
        FlipboardManager.instance.user.syncStateBus.events()
                .filter { it == User.Message.SYNC_SUCCEEDED }
                .observeOnMain()
                .bindTo(view)
                .subscribe { reload() }
        reload()
    }

    /** Shows the user's sections as they are now. */
    fun onResume() {
        reload()
    }

    override fun restoreState(state: Bundle?, key: String?) {
        reload()
    }

    override fun refresh() {
        reload()
    }

    private fun reload() {
        val profile = FlipboardManager.instance.user.profile
        nameView.text = listOfNotNull(profile?.name, profile?.username?.let { "@$it" }).joinToString("  ")
        adapter.show(FlipboardManager.instance.user.sections)
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
