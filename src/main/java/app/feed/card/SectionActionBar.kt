/*
 * Implements a fixed-height bar view that inflates its children from a layout and places them
 * itself. It puts a back button on the leading edge, a button container on the trailing edge, and
 * either a centred package title or a section title between them. onMeasure sizes the back button
 * and the container first, so that their widths can be subtracted from the space given to the two
 * title views; onLayout then uses those measured sizes. bindSection switches between the flipped
 * state, which shows only the package title, and the normal state, where it picks a logo or a text
 * title and decides which action buttons show. updateFollowButton chooses between the follow and
 * personalize buttons.
 */
package app.feed.card

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.ui.PackageTitleProvider
import app.ui.hashtagHeader
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.max
import kotlin.math.min
import theme.themeBoolean
import theme.themeColor
import theme.tint

class SectionActionBar(context: Context) : MarginViewGroup(context) {
    val backButton: View
    val flipboardButton: View
    val sectionTitleView: View
    /**
     * headerTitle and headerTitleImage take turns: in the normal state, bindSection leaves exactly
     * one of them visible.
     */
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val buttonContainer: View
    val personalizeButton: View
    val shareButton: View
    val flipButton: View
    val flipComposeButton: View
    val followButton: FollowButton
    val overflowButton: View

    init {
        LayoutInflater.from(context).inflate(R.layout.package_action_bar, this)
        // Width fills the parent and height is fixed by a dimension resource, whatever the
        // parent's measure spec.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
        setBackgroundColor(context.themeColor(R.attr.backgroundPrimary))

        backButton = findViewById(R.id.package_action_bar_back_button)

        val flipboardView = findViewById<View>(R.id.package_action_bar_flipboard_button)
        val packageTitleView = flipboardView.findViewById<TextView>(R.id.title_text)
        packageTitleView.text = PackageTitleProvider.getTitle(packageTitleView.context)
        packageTitleView.setTextColor(packageTitleView.context.themeColor(R.attr.textPrimary))
        flipboardButton = flipboardView

        val actionbarTitle = findViewById<View>(R.id.package_action_bar_title)
        val lockIcon = actionbarTitle.findViewById<ImageView>(R.id.header_icon)
        // The header_icon image is tinted with the same textPrimary colour that bindSection later
        // gives to the title text.
        lockIcon.colorFilter = tint(actionbarTitle.context.themeColor(R.attr.textPrimary))
        sectionTitleView = actionbarTitle
        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)

        buttonContainer = findViewById(R.id.package_action_bar_buttons_container)
        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // The right and bottom edges of the content area, in local coordinates.
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL

        layoutHorizontalReversed(backButton, if (isRtl) contentRight else paddingLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL, isRtl)

        // Starts at the trailing content edge and is then moved by the value layoutHorizontal
        // returns for the button container.
        var nextLeftRight = if (isRtl) paddingLeft else contentRight
        val buttonWidth = layoutHorizontal(buttonContainer, nextLeftRight, paddingTop, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
        nextLeftRight += buttonWidth

        // bindSection makes flipboardButton visible only in the flipped state, where it is centred
        // across the whole content area rather than the gap between buttons.
        if (flipboardButton.visibility == VISIBLE) {
            layoutCentered(flipboardButton, paddingLeft, paddingTop, contentRight, contentBottom)
        } else {
            // Centre the title, but keep it clear of the action buttons
            val halfSpace = (contentRight - paddingLeft - getMarginWidth(sectionTitleView)) / 2
            val left = if (isRtl) max(nextLeftRight, paddingLeft + halfSpace) else min(nextLeftRight, contentRight - halfSpace)
            layoutHorizontal(sectionTitleView, left, paddingTop, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(buttonContainer, widthMeasureSpec, heightMeasureSpec)

        // Both title views are measured with this width marked as used, so they only get what the
        // back button and the button container leave over.
        val reservedWidth = getMarginWidth(backButton) + getMarginWidth(buttonContainer)

        measureChildWithMargins(flipboardButton, widthMeasureSpec, reservedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, reservedWidth, heightMeasureSpec, 0)

        // The bar takes the spec sizes directly and does not size itself from its children.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    fun setNavFrom(from: String) {
        // Forwards the value to the follow button's from property.
        followButton.from = from
    }

    fun bindSection(section: Section, remoteSection: Section?, remoteSubSections: List<ValidSectionLink>?, isFlipped: Boolean) {
        // A non-null remoteSection replaces section for the header, the curated check and the
        // follow logic. The original section is still used to match a subsection by feedId and for
        // the plain-title fallback.
        var headerSection = section
        if (remoteSection != null) {
            headerSection = remoteSection
        }

        // The flipped state does not call updateFollowButton, so the follow and personalize
        // buttons keep whatever visibility they had before.
        if (isFlipped) {
            buttonContainer.visibility = GONE
            sectionTitleView.visibility = GONE
            flipboardButton.visibility = VISIBLE
        } else {
            buttonContainer.visibility = VISIBLE
            sectionTitleView.visibility = VISIBLE
            flipboardButton.visibility = GONE

            // A dark theme selects the light logo variant, and a light theme selects the dark one.
            val useMastheadDarkMode = context.themeBoolean(R.attr.isDarkTheme, false)
            val mastheadLogo = if (useMastheadDarkMode)
                headerSection.metadata.mastheadLogoLight
            else
                headerSection.metadata.mastheadLogoDark

            var hasLogo = false
            // A logo without a valid URL falls through to the text title below.
            if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                headerTitle.visibility = GONE
                headerTitleImage.run {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageLoader.with(context).load(mastheadLogo).noFade().into(headerTitleImage)
                    visibility = VISIBLE
                }
                hasLogo = true
            }
            if (!hasLogo) {
                val text: CharSequence?
                if (remoteSection != null && remoteSubSections != null) {
                    var titleText = headerSection.title
                    val subSectionLink = remoteSubSections.find { it.remoteId == section.feedId }
                    val subSectionTitle = subSectionLink?.title
                    if (subSectionTitle != null && subSectionTitle != titleText) {
                        titleText = "$titleText:\n$subSectionTitle"
                    }
                    // hashtagHeader is only applied when the section is followable. A null title
                    // stays null.
                    text = if (headerSection.isFollowable) titleText?.hashtagHeader() else titleText
                } else {
                    text = if (section.isFollowable) section.title?.hashtagHeader() else section.title
                }

                headerTitle.text = text
                headerTitle.setTextColor(headerTitle.context.themeColor(R.attr.textPrimary))
                headerTitle.visibility = VISIBLE
                headerTitleImage.visibility = GONE
            }

            when {
                // Curated sections show share and flip but never compose. Other sections show
                // compose only if isVisibleTo returns true for the current user service.
                headerSection.isCurated -> {
                    shareButton.visibility = VISIBLE
                    flipButton.visibility = VISIBLE
                    flipComposeButton.visibility = GONE
                }
                else -> {
                    shareButton.visibility = GONE
                    flipButton.visibility = GONE
                    val userService = FlipboardManager.appServices().userService
                    flipComposeButton.visibility = if (headerSection.isVisibleTo(userService)) VISIBLE else GONE
                }
            }

            updateFollowButton(headerSection)
        }
    }

    fun updateFollowButton(section: Section) {
        var showFollowButton: Boolean
        var showPersonalizeButton: Boolean
        // Curated sections hide both buttons and skip the user checks entirely.
        if (section.isCurated) {
            showFollowButton = false
            showPersonalizeButton = false
        } else {
            val userService = FlipboardManager.appServices().userService
            val isLoggedIn = userService.isLoggedIn

            // The follow button needs a login, or a section that is not followable, or a section
            // that is not private. On top of that, the section must not already be followed and
            // the user must not be a guest.
            showFollowButton = isLoggedIn || !section.isFollowable || !section.isPrivate
            showFollowButton = showFollowButton && !section.isFollowedBy(userService) && !userService.isGuest

            if (showFollowButton) {
                // The button is bound to the user's own copy of the section when findSection finds
                // one by feedId, and to the passed section otherwise.
                val followSection = userService.findSection(section.feedId) ?: section
                followButton.setSection(followSection)
                followButton.setFeedId(followSection.feedId)
                showPersonalizeButton = false
            } else {
                // && binds tighter than ||, so this reads as followable, or else public and not
                // owned. For example, a public section the user owns that is not followable gets
                // no personalize button.
                showPersonalizeButton = section.isFollowable || section.isPublic && !section.isOwned
            }
        }

        followButton.visibility = if (showFollowButton) VISIBLE else GONE
        personalizeButton.visibility = if (showPersonalizeButton) VISIBLE else GONE
    }
}
