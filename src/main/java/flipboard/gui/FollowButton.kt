/*
 * Shows a follow control whose ViewFlipper displays child 1 for "following" and child 0 for "not
 * following", and routes taps into follow or unfollow flows. A tap calls setFollowing, which does
 * one of two things. If an onFollowButtonClicked listener is set, it hands the choice to that
 * listener and flips at once. Otherwise it goes through UserService, login, paywall and favorites
 * checks, and waits for FollowingChanged events from the UserService event bus to flip. setSection
 * must be called first, because taps do nothing while no section is set.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import app.content.SimpleTextListItem
import app.content.TitleItem
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import util.ColorCompat
import utils.ColorFilters
import extensions.formatWith
import flipboard.activities.AccountLoginActivity
import flipboard.io.TopicRegistry
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.UserService
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInUtil
import flipboard.util.SnackbarUtil
import app.carousel.AddToHomeDialog
import app.carousel.TopicPickerSheet
import app.carousel.showFavoritesFullAlert
import app.R
import ui.BriefingFollowLauncher
import app.ui.bindTo
import ui.hostActivity

class FollowButton : FrameLayout {
    private var section: Section? = null
    private val followButton: TextView by ViewBinder.bind(this, R.id.follow_button)
    private val followingButton: FLChameleonImageView by ViewBinder.bind(this, R.id.following_button)
    private val followingButtonFlipper: ViewFlipper by ViewBinder.bind(this, R.id.following_button_flipper)
    /**
     * Holds the listener passed to the overridden setOnClickListener. It is called after every
     * follow or unfollow tap, even when setFollowing returned early or only opened a dialog.
     */
    private var clickListener: OnClickListener? = null
    private var feedId: String? = null
    var from = "follow_button"
    /**
     * When non-null, the view is in external mode. Taps go to this listener with the section and
     * the new state. setSection, onAttachedToWindow and FollowingChanged events then leave the
     * flipper alone.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    var onShowPersonalizeSheet: (() -> Unit)? = null
    var ad: Ad? = null
    private var requireAccount = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        val layoutParams = followButton.layoutParams
        // The width depends only on whether the user is anonymous: a fixed dimension if so, wrap
        // content otherwise. requireAccount does not affect it.
        layoutParams.width = if (FlipboardManager.instance.userService.isAnonymous()) resources.getDimensionPixelOffset(R.dimen.follow_button_width) else FrameLayout.LayoutParams.WRAP_CONTENT
        if (FlipboardManager.instance.userService.isAnonymous() && requireAccount) {
            val img = ColorCompat.getDrawable(hostActivity(), R.drawable.follow_lock_icon)
            img.colorFilter = ColorFilters.create(context, R.color.follow_lock_tint)
            // Scales the lock icon to 65% of its intrinsic size, so a 40x40 drawable is drawn at
            // 26x26.
            img.setBounds(0, 0, (img.intrinsicWidth.toDouble() * 0.65).toInt(), (img.intrinsicHeight.toDouble() * 0.65).toInt())
            followButton.setCompoundDrawables(img, null, null, null)
            followButton.setText(R.string.follow_locked)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(R.string.follow)
        }
    }

    private fun onFollowClicked(view: View) {
        setFollowing(true)
        clickListener?.onClick(this)
    }

    private fun onUnfollowClicked(view: View) {
        setFollowing(false)
        clickListener?.onClick(this)
    }

    private fun tryShowPersonalizeSheet(section: Section) {
        val onShowSheet = this.onShowPersonalizeSheet

        // The sheet is offered only for personalizable sections, signed-in users, and while
        // favorites are below the configured maximum. With a maximum of 10 and 10 favorites,
        // nothing is shown.
        val shouldShowPrompt =
            section.canPersonalize() &&
                !FlipboardManager.instance.userService.isAnonymous() &&
                TopicRegistry.getFavoritesCount() < flipboard.service.AppSettings.getConfig().getMaxFavoritesCount()

        if (shouldShowPrompt) {
            // The host callback runs before the sheet opens.
            onShowSheet?.invoke()
            TopicPickerSheet.show(
                hostActivity(),
                section,
                UsageEvent.MethodEventData.personalize,
                navFrom = "follow_button",
            ) { didSelect ->
                if (didSelect) {
                    // The add-to-home dialog is offered only when the picker reports a selection.
                    AddToHomeDialog.show(hostActivity(), section, navFrom = "follow_button")
                }
            }
        }
    }

    private fun showUnfollowConfirmation(section: Section) {
        AlertDialogFragment().apply {
            setTitleRes(R.string.unfollow_confirmation_title)
            setMessage(this@FollowButton.resources.getString(R.string.unfollow_confirmation_message).formatWith(section.getTitle()))
            setPositiveButtonRes(R.string.unfollow_button)
            setNegativeButtonRes(R.string.cancel_button)
            setDialogListener(object : DialogListener() {
                override fun onPositiveClicked(dialogFragment: DialogFragment) {
                    // The unfollow happens only on the positive button, and cancel changes
                    // nothing. The flipper is updated later by the resulting FollowingChanged
                    // event, not here.
                    FlipboardManager.instance.userService.unfollow(section, true, from, section.getAdMetricValues()?.unfollow, ad)
                    SnackbarUtil.showMessageRes(this@FollowButton, this@FollowButton.context, R.string.unfollowed_section_message, Snackbar.LENGTH_SHORT)
                }
            })
            showInActivity(this@FollowButton.hostActivity(), "unfollow_confirmation")
        }
    }

    private fun onFollowingChanged(fc: FollowingChanged) {
        val section = fc.getSection()
        // Events are ignored in external mode and for other sections, which are matched by remote
        // id.
        if (onFollowButtonClicked == null && this.section != null && this.section!!.matchesRemoteId(section.getRemoteId())) {
            setFlipperState(followingButtonFlipper, section.isFollowing())
            // When the event reports favorites are full, an alert is shown with the section title,
            // or an empty string if there is none.
            if (fc.favoritesFull) showFavoritesFullAlert(hostActivity(), section.getTitle().orEmpty())
        }
    }

    private fun setFollowing(following: Boolean) {
        // Without a section, a tap is a no-op, apart from clickListener, which the callers still
        // invoke.
        val section = this@FollowButton.section ?: return
        val clickAction = onFollowButtonClicked
        if (clickAction != null) {
            clickAction.invoke(section, following)
            // The flip is optimistic: the view changes state without waiting for the listener's
            // outcome.
            setFlipperState(followingButtonFlipper, following)
        } else {
            val userService = FlipboardManager.instance.userService
            // Gates are checked in order. Briefing users following a requireAccount section get
            // the briefing launcher. Otherwise a login is required when SignInUtil says so. Only
            // after both comes the paywall, favorites and follow handling.
            if (following && requireAccount && userService.isBriefingUser()) {
                BriefingFollowLauncher.launch(
                    hostActivity(),
                    section.toValidSectionLink(),
                    false,
                    from,
                    followPayWallTreatment = "briefing_plus_follow"
                )
            } else if (following && SignInUtil.requiresLogin() && requireAccount) {
                AccountLoginActivity.startForResult(hostActivity(), from, item = SimpleTextListItem(section.getTitle())) { result ->
                    if (result.isSuccess()) {
                        // After a successful login, the same tap is replayed through every check
                        // again.
                        setFollowing(following)
                    }
                }
            } else {
                val paywallEnabled = section.isPaywalled()
                val shouldPromptForLogin = paywallEnabled && userService.isAnonymous()
                // A favorite section cannot be changed while the user has two or fewer favorites.
                // Since this is checked before the follow/unfollow split, it blocks both
                // directions and only shows a toast.
                val atMinimumFavorites = section.isFavorite() && userService.favorites.size <= 2
                // The paywall login prompt comes before the favorites check and also applies when
                // the tap would unfollow.
                if (shouldPromptForLogin) {
                    AlertDialogFragment().apply {
                        setTitleRes(R.string.login_to_follow_title)
                        setMessageRes(R.string.login_to_follow_message)
                        setPositiveButtonRes(R.string.login_button)
                        setNegativeButtonRes(R.string.cancel_button)
                        setDialogListener(object : DialogListener() {
                            override fun onPositiveClicked(dialogFragment: DialogFragment) {
                                AccountLoginActivity.startForResult(
                                    this@FollowButton.hostActivity(),
                                    "follow_button",
                                    item = TitleItem(section.getTitle())
                                ) { result ->
                                    if (result.isSuccess()) {
                                        setFollowing(following)
                                    }
                                }
                            }
                        })
                        show(this@FollowButton.hostActivity().supportFragmentManager, "login")
                    }
                } else if (atMinimumFavorites) {
                    hostActivity().getToaster().showText(context.getString(R.string.min_favorites_message))
                } else if (following) {
                    // feedId is reported as the referring magazine. tryShowPersonalizeSheet is
                    // passed so the service can open the personalize sheet after following.
                    userService.follow(
                        section,
                        true,
                        followContent = true,
                        from = from,
                        actionValue = section.getAdMetricValues()?.follow,
                        ad = ad,
                        referringMagazineId = feedId,
                        onShowPersonalizeSheet = ::tryShowPersonalizeSheet
                    )
                    // The confirmation snackbar is shown right after the follow call, not after
                    // any result from it.
                    SnackbarUtil.showMessage(this, context.getString(R.string.followed_section_message).formatWith(section.getTitle()), Snackbar.LENGTH_SHORT)
                } else {
                    // The unfollow happens only if the dialog is confirmed. onUnfollowPrompt is
                    // reported as soon as the dialog is shown.
                    showUnfollowConfirmation(section)
                    userService.onUnfollowPrompt(section)
                }
            }
        }
    }

    fun setFollowingGravity(centered: Boolean) {
        val layoutParams = followingButton.layoutParams as LayoutParams
        // Centered, or vertically centered and aligned to the end edge.
        layoutParams.gravity = if (centered) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.layoutParams = layoutParams
    }

    /**
     * The checks skip the assignment when the wanted child is already showing, so repeated calls
     * with the same state leave the flipper untouched.
     */
    fun setFlipperState(flipper: ViewFlipper, following: Boolean) {
        if (following) {
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 1
            }
        } else if (flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-syncs on attach, because FollowingChanged events are only observed while attached.
        if (section != null) {
            if (onFollowButtonClicked == null) {
                setFlipperState(followingButtonFlipper, section!!.isFollowing())
            }
        }
        // The subscription is skipped in the layout editor. It is tied to this view through bindTo
        // and delivers events on the main thread.
        if (!isInEditMode) {
            ColorCompat.observeOnMain(
                UserService.eventBus.events()
                    .filter { it is FollowingChanged }
                    .map { it as FollowingChanged }
                    .bindTo(this)
            )
                .doOnNext(::onFollowingChanged)
                .subscribe()
        }
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates into this FrameLayout with attach set to true. The bound views are looked up in
        // this layout.
        inflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener(View.OnClickListener { view: View -> onFollowClicked(view) })
        followingButton.setOnClickListener(View.OnClickListener { view: View -> onUnfollowClicked(view) })
        // Flip animations are loaded with the application context and play whenever the displayed
        // child changes.
        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.flip_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.flip_out))
    }

    fun setSection(section: Section) {
        this.section = section
        // In external mode the flipper keeps whatever state it has. The listener should therefore
        // be set before the section if the initial state must not follow isFollowing.
        if (onFollowButtonClicked == null) {
            setFlipperState(followingButtonFlipper, section.isFollowing())
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.follow_button_background_inverted)
            followButton.setTextColor(ColorCompat.getColor(context, R.color.follow_text_inverted))
            followingButton.setBackgroundResource(R.drawable.following_button_background_inverted)
            followingButton.defaultColorResource = R.color.following_icon_inverted
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button_background)
            followButton.setTextColor(ColorCompat.getColor(context, R.color.follow_text))
            followingButton.setBackgroundResource(R.drawable.following_button_background)
            followingButton.defaultColorResource = R.color.following_icon
        }
    }

    /**
     * Stores the listener instead of making the whole frame clickable. Only the inner buttons
     * receive taps.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    fun setOnFollowButtonClicked(listener: ((Section, Boolean) -> Unit)?) {
        onFollowButtonClicked = listener
    }
}
