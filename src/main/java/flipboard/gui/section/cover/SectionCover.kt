/*
 * Draws a section cover: a background image with a bottom gradient, a title shrunk to fit the
 * screen width, a subtitle, contributor names and avatars, info text, a metric bar and a privacy
 * icon. bindSection stores the section and its cover item in fields and fills most of the views.
 * Contributors arrive later through the section event bus subscription made in onAttachedToWindow,
 * so binding has to happen before attachment for that subscription to be made. setContributors
 * records contributorCount, which the contributor-info click handler reads to choose between the
 * contributor list and a single profile. The invite button runs an Rx chain that fetches the TOC
 * section, creates an invite, captures a screenshot and sends it.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.MetricBar
import flipboard.gui.ToastHelper
import flipboard.gui.ViewBinder
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.SectionFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.MagazineDefaults
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.ProfileNavigator
import invite.InviteHelper
import app.R
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.string as StringRes
import app.rx.EmptySubscriber
import rxutil.Lifecycle
import app.rx.ResultWrapper
import social.Contributor
import app.carousel.SectionFetcher
import util.ColorCompat
import util.DisplayUtil

/**
 * As an ItemView it ignores grid clicks, and getItem returns the cover item chosen in bindSection.
 */
class SectionCover(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs), ItemView {
    /**
     * Child views are obtained through ViewBinder.bindView by id; onFinishInflate is the first
     * place here that uses them.
     */
    private val backgroundImageView: FLMediaView by ViewBinder.bindView(this, IdRes.section_cover_background_image)
    private val bottomGradient: View by ViewBinder.bindView(this, IdRes.section_cover_bottom_gradient)
    private val titleTextView: TextView by ViewBinder.bindView(this, IdRes.section_cover_title)
    private val subtitleTextView: TextView by ViewBinder.bindView(this, IdRes.section_cover_subtitle)
    private val contributorInfo: View by ViewBinder.bindView(this, IdRes.section_cover_contributor_info)
    private val authorTextView: TextView by ViewBinder.bindView(this, IdRes.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by ViewBinder.bindView(this, IdRes.section_cover_contributor_avatars)
    private val inviteButton: View by ViewBinder.bindView(this, IdRes.section_cover_invite_button)
    private val infoTextView: TextView by ViewBinder.bindView(this, IdRes.section_cover_info_text)
    private val metricBar: MetricBar by ViewBinder.bindView(this, IdRes.section_cover_metric_bar)
    private val privacyIcon: View by ViewBinder.bindView(this, IdRes.section_cover_privacy_icon)

    /**
     * Size of the last list passed to setContributors; it stays 0 until contributors load, so
     * until then the contributor-info click takes the single-profile branch.
     */
    private var contributorCount: Int = 0

    /**
     * Set only by bindSection; onAttachedToWindow, setBackgroundImageView, setContributors and
     * startInviteFlow all read it.
     */
    private var section: Section? = null
    private var coverItem: FeedItem? = null

    override fun getItem(): FeedItem? {
        return coverItem
    }

    /**
     * A null section leaves the view and its fields untouched, and an explicit item takes priority
     * over the section's own cover item.
     */
    override fun bindSection(parentSection: Section?, section: Section?, item: FeedItem?) {
        section?.let {
            this@SectionCover.section = it
            coverItem = item ?: it.getCoverItem()
            // The privacy icon is shown only for sections that are not public.
            privacyIcon.visibility = if (it.isPublic()) View.GONE else View.VISIBLE
            coverItem?.let { c ->
                setBackgroundImageView(c)
                // Use the cached profile metrics unless they need to be fetched again.
                if (c.commentary.profileMetrics != null && !c.shouldFetchActivity(System.currentTimeMillis())) {
                    showProfileMetrics(c.commentary.profileMetrics)
                } else {
                    // Without an activity id nothing is fetched and the metric bar keeps its
                    // earlier content; a fetched result is posted to the main thread because
                    // showProfileMetrics updates a view.
                    c.itemActivityId?.let { activityId ->
                        FlipboardManager.getInstance().fetchCommentary(listOf(activityId)) { result ->
                            result.profileMetrics?.let { metrics ->
                                FlipboardManager.getInstance().postOnMainThread {
                                    showProfileMetrics(metrics)
                                }
                            }
                        }
                    }
                }
                fitTitle(c.title)
                DisplayUtil.setTextOrGone(subtitleTextView, c.description)
            }
            // The listener is replaced on each bind and reads contributorCount at click time: with
            // 3 contributors and a non-empty author list it opens the contributor list, and with 0
            // or 1 it opens the section's profile link if there is one.
            contributorInfo.setOnClickListener { _ ->
                if (contributorCount > 1) {
                    it.getAuthors()?.let { authors ->
                        if (authors.isNotEmpty()) {
                            ProfileNavigator.openContributorList(context, it.getSectionId(), "magazine_cover")
                        }
                    }
                } else {
                    it.getMeta().profileSectionLink?.let { sectionLink ->
                        val navigator = SectionNavigator.fromSectionLink(sectionLink)
                        navigator.open(context, "magazine_cover")
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Both fields must have been set by bindSection; otherwise no subscription is made and no
        // contributors are fetched.
        val currentSection = section
        val item = coverItem
        if (currentSection != null && item != null) {
            // Only successful loads of this same section pass the filter, the subscription ends
            // with the view's lifecycle, and distinctUntilChanged skips a repeated identical
            // contributor list so names are not measured again.
            Section.getEventBus().events().filter { event ->
                event is Section.SectionLoadResult.SectionLoadSuccess && event.getSection().isSameSection(currentSection)
            }.compose(Lifecycle.bindToView(this)).map {
                // Reads the coverItem field at event time rather than the item captured above.
                SectionFormatter.getContributors(it.getSection(), coverItem)
            }.distinctUntilChanged().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext { contributors ->
                setContributors(contributors)
            }.subscribe(EmptySubscriber())
            // The subscription is in place before the fetch starts, so the load result it triggers
            // passes through the filter above.
            currentSection.fetchContributors()
        }
    }

    override fun onFinishInflate() {
        // Setup here depends only on the theme and resources, not on the bound section, so it runs
        // once per inflation.
        super.onFinishInflate()
        inviteButton.setOnClickListener {
            startInviteFlow()
        }

        metricBar.setUnselectedTextColor(ColorCompat.getThemeColor(context, R.attr.metric_unselected_text))
        bottomGradient.background = SectionFormatter.createGradientDrawable(ColorCompat.getThemeColor(context, R.attr.cover_gradient), 8, Gravity.BOTTOM)
        contributorAvatars.setAvatarSize(resources.getDimensionPixelSize(DimenRes.section_cover_avatar_size))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The background fills the view, and the gradient is pinned to the bottom edge at its
        // measured height.
        backgroundImageView.layout(left, top, right, bottom)
        bottomGradient.layout(left, bottom - bottomGradient.measuredHeight, right, bottom)

        // Content spans the padded width in this view's own coordinates, e.g. a 1080 px wide view
        // with paddingRight 24 gives contentRight 1056.
        val contentLeft = paddingLeft
        val contentRight = right - left - paddingRight
        var usedHeight = 0
        // Title, subtitle and contributor block stack down from the top, each placed at the
        // running usedHeight, which grows by what layoutChildTop returns.
        usedHeight += layoutChildTop(titleTextView, usedHeight, contentLeft, contentRight, Gravity.START)
        usedHeight += layoutChildTop(subtitleTextView, usedHeight, contentLeft, contentRight, Gravity.START)
        usedHeight += layoutChildTop(contributorInfo, usedHeight, contentLeft, contentRight, Gravity.START)

        // usedHeight is reused as a bottom edge: it starts at height minus bottom padding, e.g.
        // 1000 - 20 = 980, the info text is centered there, and if that call returns 40 the metric
        // bar (start) and privacy icon (end) share the bottom edge 940.
        usedHeight = bottom - top - paddingBottom
        usedHeight -= layoutChildBottom(infoTextView, usedHeight, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        layoutChildBottom(metricBar, usedHeight, contentLeft, contentRight, Gravity.START)
        layoutChildBottom(privacyIcon, usedHeight, contentLeft, contentRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the sizes from both specs whatever their mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)
        // The privacy icon's margin width is counted as used when measuring the metric bar, so the
        // two fit side by side on the row that onLayout gives them.
        val rightMargin = getMarginWidth(privacyIcon)
        measureChildWithMargins(metricBar, widthMeasureSpec, rightMargin, heightMeasureSpec, 0)
    }

    override fun setOnItemClickListener(gridPosition: Int, onClickListener: View.OnClickListener) {}

    override fun isSelectable(gridPosition: Int): Boolean {
        return false
    }

    override fun getView(): View {
        return this
    }

    override fun isExpanded(): Boolean {
        return false
    }

    /**
     * Picks the first image source available: the main item's image, then the item's cover image,
     * then an item with an image from the section's items, then the default magazine image URL.
     * Info text follows the chosen item; with the default URL it is left unchanged.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val imageLoader: ImageLoader.Builder
        val mainItem = item.mainItem
        val previewImage = mainItem?.availableImage
        if (previewImage != null) {
            imageLoader = ImageLoader.from(context).load(previewImage)
            // mainItem cannot be null here, because previewImage was read through mainItem?.
            setInfoText(mainItem!!)
        } else {
            val coverImage = item.coverImage
            if (coverImage != null) {
                imageLoader = ImageLoader.from(context).load(coverImage)
                setInfoText(item)
            } else {
                val itemList = section?.getItems()
                // section may be null here, in which case a null itemList is passed on.
                val subsectionItem = SectionFormatter.findItemWithImage(itemList, 10)
                if (subsectionItem != null) {
                    imageLoader = ImageLoader.from(context).load(subsectionItem.availableImage)
                    setInfoText(subsectionItem)
                } else {
                    imageLoader = ImageLoader.from(context).loadUrl(MagazineDefaults.getConfig().defaultMagazineImageURLString)
                }
            }
        }
        imageLoader.into(backgroundImageView)
    }

    private fun setInfoText(item: FeedItem) {
        // The click listener is attached only when the item has a sourceURL and opens it with
        // ACTION_VIEW; without a sourceURL, any listener set for an earlier item remains.
        DisplayUtil.setTextOrGone(infoTextView, SectionFormatter.getInfoText(item))
        item.sourceURL?.let { url ->
            infoTextView.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            }
        }
    }

    /**
     * A null or blank title hides the title view entirely.
     */
    private fun fitTitle(text: String?) {
        if (text.isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            // Reduce text size until it fits within the allowed title width
            val padding = DisplayUtil.dpToPx(HORIZONTAL_TITLE_PADDING, context) * 2
            // Sizes step by whole dp: maxSize is the title dimension converted from px to dp, and
            // minSize is 85 percent of it truncated, e.g. 40 dp gives 34 dp.
            val maxSize = DisplayUtil.pxToDp(resources.getDimensionPixelSize(DimenRes.section_cover_title_size), context)
            val minSize = (maxSize * MIN_TITLE_SIZE_FACTOR).toInt()
            val maxWidth = DisplayUtil.getScreenWidth()
            // Stays INVISIBLE during the trial measurements and becomes VISIBLE once a size is
            // settled.
            titleTextView.visibility = View.INVISIBLE
            titleTextView.text = text
            for (size in maxSize downTo minSize) {
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
                // Unspecified specs give the natural single-line width of the text at the trial
                // size.
                titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                // stop as soon as we no longer measure beyond the allowed maximum width minus padding
                if (titleTextView.measuredWidth + padding < maxWidth) {
                    break
                } else {
                    // A size that is too wide is set back to maxSize before the next trial, so if
                    // nothing from 40 down to 34 dp fits, the title ends at 40 dp, not 34.
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxSize.toFloat())
                }
            }
            titleTextView.visibility = View.VISIBLE
        }
    }

    private fun setContributors(list: List<Contributor>) {
        // Trial counts run 3, 2, 1, and the i <= 1 check stops at one name even when that is still
        // wider than the screen width less the author padding on both sides.
        if (list.size > 1) {
            // Show as many contributor names (up to three) as fit on one line.
            val extraPadding = resources.getDimensionPixelSize(DimenRes.section_cover_author_padding) * 2
            authorTextView.visibility = View.INVISIBLE
            for (i in 3 downTo 1) {
                authorTextView.text = SectionFormatter.formatContributorNames(list, i)
                authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                if (authorTextView.measuredWidth + extraPadding < DisplayUtil.getScreenWidth() || i <= 1) {
                    break
                }
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            // With zero or one contributor, a single formatted name is used.
            val contributorsString = SectionFormatter.formatContributorNames(list, 1)
            DisplayUtil.setTextOrGone(authorTextView, contributorsString)
        }

        // Check if we have privileges to send invites.
        val currentSection = section
        // The invite button appears only on magazines whose canInviteContributors accepts the
        // current user; any other section hides it.
        val showInviteOption = if (currentSection != null && currentSection.isMagazine()) {
            currentSection.canInviteContributors(FlipboardManager.getInstance().getUser())
        } else {
            false
        }
        inviteButton.visibility = if (showInviteOption) View.VISIBLE else View.GONE

        contributorCount = list.size
        contributorAvatars.visibility = View.VISIBLE
        // At most five avatars are shown, each with the contributor's smallest image URL or null.
        contributorAvatars.setFacePileList(list.take(MAX_VISIBLE_AVATARS).map { contributor ->
            OverlappingFacePileView.Face(contributor.name, contributor.image?.smallestUrl)
        })
    }

    private fun showProfileMetrics(metrics: List<Metric>) {
        // Shows at most four metrics, e.g. 6 metrics give indices 0 to 3 and 2 metrics give both;
        // AlwaysFalsePredicate answers false for every string passed to it.
        metricBar.bindMetrics(metrics.subList(0, minOf(MAX_METRICS_SHOWN, metrics.size)), AlwaysFalsePredicate)
    }

    private fun startInviteFlow() {
        val currentSection = section
        // The cast requires the view to live in a FlipboardActivity context; any other context
        // throws ClassCastException.
        val activity = context as FlipboardActivity
        // Use the flipboard account as a candidate to send invites.
        val account = FlipboardManager.getInstance().getUser().getAccount("flipboard")
        val sectionTitle = currentSection?.getTitle()
        // Section, flipboard account and title are all required; if any is missing, the error
        // toast below is shown instead.
        if (currentSection != null && account != null && sectionTitle != null) {
            // The TOC section fetch feeds createInvite, the result is handled on the main thread,
            // any error shows the same toast, and the chain is tied to this view's lifecycle.
            SectionFetcher.fetchTocSection(currentSection.getSectionId())
                    .flatMap { buildInviteRequest(activity, currentSection, it) }
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnNext { invite -> sendInviteMessage(activity, account, sectionTitle, currentSection, invite) }
                    .doOnError { ToastHelper.showError(activity, activity.getString(StringRes.section_cover_invite_error)) }
                    .compose(Lifecycle.bindToView(this))
                    .subscribe(EmptySubscriber())
            // Returning here keeps the error toast below for the case where a requirement is
            // missing.
            return
        }
        ToastHelper.showError(activity, activity.getString(StringRes.section_cover_invite_error))
    }

    private fun buildInviteRequest(
        activity: FlipboardActivity,
        section: Section,
        tocResult: ResultWrapper<TocSection?>
    ) = FlipboardManager.getInstance().getTocService().createInvite(
        activity,
        section.getSectionId(),
        section.getTitle(),
        section.getRemoteId(),
        true,
        tocResult.get()?.rootTopic?.remoteid
    )

    private fun sendInviteMessage(
        activity: FlipboardActivity,
        account: Account,
        sectionTitle: String,
        section: Section,
        invite: kotlin.Pair<String, String>
    ) {
        // The pair's first value is the invite text and its second value the URL.
        val (inviteText, inviteUrl) = invite

        // Hide the invite button while the screen is captured.
        inviteButton.visibility = View.INVISIBLE
        val screenshotUri = InviteHelper.captureScreenshot(activity)
        // The button is made visible again as soon as the capture call returns.
        inviteButton.visibility = View.VISIBLE

        // Passes the source label magazine_cover, the same label this cover uses when opening
        // contributor lists and profiles.
        InviteHelper.sendInvite(
            activity,
            account.name,
            sectionTitle,
            inviteText,
            inviteUrl,
            screenshotUri,
            section.getSectionId(),
            section.getImageUrl(),
            "magazine_cover"
        )
    }

    companion object {
        /**
         * Title padding in dp for each side; fitTitle doubles it to cover both sides.
         */
        private const val HORIZONTAL_TITLE_PADDING = 32f
        /**
         * Smallest title size, as a fraction of the dimension-based maximum.
         */
        private const val MIN_TITLE_SIZE_FACTOR = 0.85f
        private const val MAX_VISIBLE_AVATARS = 5
        private const val MAX_METRICS_SHOWN = 4
    }
}
