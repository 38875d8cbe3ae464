/*
 * Shows an invitation to a section as a fixed-height card: a background image filling the card, a
 * cover with the invite title, author avatar and name, and an action bar with accept and dismiss
 * buttons. onMeasure sizes the card to the cover height and gives the cover what the action bar
 * leaves, and onLayout stacks the cover above the action bar with the background behind both. bind
 * fills texts and images, wires the buttons and attaches the action bar; the caller learns the
 * outcome through onDismissed.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.section.showJoinDialog
import flipboard.gui.section.showJoinFlow
import flipboard.model.Invite
import flipboard.service.MagazineDefaults
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SignInUtil
import helpers.activity
import app.R
import util.DisplayUtil
import hj.StringFormatter

class InviteCardView(context: Context) : MarginViewGroup(context) {
    private val coverView: View by bindView(R.id.invite_card_cover)
    private val backgroundImageView: FLMediaView by bindView(R.id.invite_card_background)
    private val titleTextView: TextView by bindView(R.id.invite_card_title)
    private val avatarImageView: FLMediaView by bindView(R.id.invite_card_avatar)
    private val authorTextView: TextView by bindView(R.id.invite_card_author)
    private val borderThicknessPx: Int by bindDimen(R.dimen.invite_card_avatar_border)

    /**
     * Not part of the inflated layout; it becomes a child only when bind calls addView, so bind is
     * meant to run once per card.
     */
    private val actionBar: ActionBar = ActionBar(activity)

    init {
        LayoutInflater.from(context).inflate(R.layout.invite_card_view, this)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var top = 0
        // The background sits behind the cover and the action bar
        layoutTop(backgroundImageView, top, 0, width, Gravity.CENTER)
        // Only the cover's height is added to top, so the action bar starts at the cover's bottom
        // edge.
        top += layoutTop(coverView, top, 0, width, Gravity.CENTER_HORIZONTAL)
        layoutTop(actionBar, top, 0, width, Gravity.CENTER_HORIZONTAL)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val coverHeight = DisplayUtil.getCoverHeight()
        setMeasuredDimension(width, coverHeight)
        measureChildWithSpecs(backgroundImageView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY))
        measureChildWithSpecs(actionBar, widthMeasureSpec, MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.AT_MOST))
        val actionBarMargin = getMarginHeight(actionBar)
        // The action bar's margin height is passed as height already used, so on a 600 px card
        // where the action bar takes 150 px the cover is measured against the remaining 450 px.
        measureChildWithMargins(coverView, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY), actionBarMargin)
    }

    fun bind(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        titleTextView.setText(invite.title)
        ImageLoader.with(context).load(MagazineDefaults.getInstance().defaultMagazineImageURLString).into(backgroundImageView)
        if (invite.authorImage != null) {
            ImageLoader.with(activity).resize(borderThicknessPx, -1).loadImage(invite.authorImage).into(avatarImageView)
        }
        authorTextView.text = activity.getString(R.string.invited_section_creator, invite.authorDisplayName)
        actionBar.titleTextView.setText(R.string.invite_title)
        actionBar.descriptionTextView.text = StringFormatter.format(activity.getString(R.string.invite_description_format), invite.authorDisplayName, invite.title)
        actionBar.actionButtonPrimary.setText(R.string.invite_accept)
        actionBar.actionButtonPrimary.visibility = VISIBLE
        actionBar.actionButtonPrimary.setOnClickListener {
            // This local function shadows the imported showJoinDialog; the call inside still
            // reaches the imported one because it takes four arguments, while ::showJoinDialog
            // below refers to this local one.
            fun showJoinDialog() {
                // The loading state lasts until the dialog callback hides it and forwards whether
                // the user joined.
                actionBar.actionButtonPrimary.showLoading(resources.getString(R.string.invite_joining))
                showJoinDialog(activity, section, invite) { joined: Boolean ->
                    actionBar.actionButtonPrimary.hideLoading()
                    onDismissed(joined)
                }
            }

            if (SignInUtil.needsJoinFlow()) {
                // The join flow runs first and receives the local function as its callback.
                showJoinFlow(activity, section, invite, ::showJoinDialog)
            } else {
                showJoinDialog()
            }
        }
        actionBar.actionButtonSecondary.visibility = VISIBLE
        actionBar.actionButtonSecondary.setText(R.string.invite_dismiss)
        // Dismissing always reports false.
        actionBar.actionButtonSecondary.setOnClickListener { onDismissed(false) }
        addView(actionBar)
    }
}
