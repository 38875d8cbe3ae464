/*
 * Turns feed data and timestamps into display text: author lines, linked section names and web
 * URLs, hashtag prefixes, and relative or absolute dates. buildAuthorLine formats the author name
 * and passes it through linkify, which adds clickable, colour and typeface spans. formatTimestamp
 * picks one of the two relative-time formatters for the past week, or formatDate for anything
 * older. Every Long receiver here is in seconds and is multiplied by 1000 before it is compared
 * with or passed as milliseconds.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import hj.StringFormatter
import helpers.nullIfBlank
import social.Contributor
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.R
import java.util.concurrent.TimeUnit

/**
 * Convenience method to trim all the words in a string.
 */
fun CharSequence.trimWords() = split(" ").joinToString(" ") { it.trim() }

/**
 * Builds the author line of a FeedItem from its author name and links the
 * section links found in it.
 */
fun FeedItem.buildAuthorLine(
    context: Context,
    color: Int,
    typeface: Typeface? = null,
    linkListener: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    // The title of the author section link takes precedence over the plain display name.
    val name = this.authorSectionLink?.title ?: this.authorDisplayName
    // A null or blank name yields null, so no author line is shown.
    return name?.nullIfBlank()?.let { nonNullName ->
        StringFormatter.format(context.getString(R.string.one_name_format), nonNullName)
            ?.linkify(this.sectionLinks?.mapNotNull { it.toValidSectionLink() }, color, typeface, linkListener = linkListener)
    }
}

/**
 * Extension on a URL string returning its domain unless that domain is blacklisted for image attribution.
 */
fun String.getImageAttributionDomain(): String? {
    // Attempt to resolve image attribution domain.
    return this.toHttpUrlOrNull()?.topPrivateDomain()?.let { if (AppSettings.get().imageAttributionDomainBlacklist.contains(it)) null else it }
}

/**
 * Extension on a CharSequence to insert a hash sign before a substring.
 */
fun CharSequence.insertHashBefore(substring: String): CharSequence {
    // The hash goes before the first occurrence, so "ab cd" with "cd" gives "ab #cd". The
    // substring must occur in the text, because -1 is not a valid insert offset.
    return StringBuilder(this).insert(this.indexOf(substring), '#').toString()
}

fun Long.formatDate(
    context: Context,
    abbrev: Boolean
): CharSequence {
    // With abbrev, the month and weekday names are abbreviated.
    val flags = if (abbrev) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL else DateUtils.FORMAT_SHOW_DATE
    // The receiver is seconds since the epoch, and DateUtils expects milliseconds.
    return DateUtils.formatDateTime(context, this * 1000L, flags)
}

/**
 * A list of three names [A, B, C] takes the else branch with n = 2, so it is formatted with A and
 * 2. An empty list gives null.
 */
fun List<Contributor>.joinNames(context: Context): CharSequence? = this.map { it.name }.run {
    when (this.size) {
        0 -> null
        1 -> StringFormatter.format(context.getString(R.string.one_name_format), this[0])
        2 -> StringFormatter.format(context.getString(R.string.two_names_format), this[0], this[1])
        else -> {
            val n = this.size - 1
            StringFormatter.format(context.getString(if (n == 1) R.string.name_and_one_other_format else R.string.name_and_others_format), this[0], n)
        }
    }
}

/**
 * The spans cover only the "# " prefix, which is drawn in the header typeface at half opacity.
 * alphaStart and start are both 0 because the builder starts empty.
 */
fun CharSequence.hashtagHeader(): CharSequence = SpannableStringBuilder().apply {
    val alpha = AlphaSpan(0.5f)
    val alphaStart = length
    val typefaceSpan = CustomTypefaceSpan(FlipboardManager.instance.headerTypeface)
    val start = length
    append("# ")
    setSpan(typefaceSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    setSpan(alpha, alphaStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    // The receiver is appended after the spans are set, and their exclusive end keeps it outside
    // them. The builder is then frozen into an immutable SpannedString.
    append(this@hashtagHeader)
}.let { SpannedString(it) }

/**
 * Generates a CharSequence with some links with specific link style.
 *
 * Section links found in the text get a clickable span, and anything matching
 * the loose [Patterns.WEB_URL] gets a URL span.
 */
fun CharSequence.linkify(
    sectionLinks: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface? = null,
    bigSpoiler: Boolean = false,
    linkListener: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    // SpannableString.valueOf returns the same instance when the receiver is already a
    // SpannableString, so spans may be added to the caller's object.
    val spannable = SpannableString.valueOf(this)

    // Make links for the author names if we have them
    val acceptedTypes = if (bigSpoiler) sectionLinks else sectionLinks?.filter { it.type == "textLink" || it.type == "author" }
    acceptedTypes?.forEach {
        // The text to mark prefers referringText over title, and links with both blank are
        // skipped.
        val authorName = it.referringText?.nullIfBlank() ?: it.title?.nullIfBlank()
        authorName?.let { nonNullAuthorName ->
            val referringTextLoc = it.referringTextLoc
            // The first stored referring location wins. Without one, the first occurrence of the
            // name in the text is used, and -1 (not found) skips the link.
            val loc = if (referringTextLoc != null && referringTextLoc.isNotEmpty()) {
                referringTextLoc[0]
            } else {
                spannable.indexOf(nonNullAuthorName)
            }
            if (loc > -1) {
                val spanEnd = loc + nonNullAuthorName.length
                // A click span is added only when a listener exists. It passes the whole section
                // link and recolours the text without underline changes beyond ClickableSpan's
                // defaults.
                linkListener?.let { nonNullLinkListener ->
                    val span = object : ClickableSpan() {
                        override fun onClick(v: View) {
                            nonNullLinkListener.invoke(it)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = color
                        }
                    }
                    spannable.setSpan(span, loc, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                // The typeface is applied over the same range whether or not the link is
                // clickable.
                typeface?.let { font ->
                    val typefaceSpan = CustomTypefaceSpan(font)
                    spannable.setSpan(typefaceSpan, loc, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    // Link anything that looks like a web URL
    val matcher = Patterns.WEB_URL.matcher(spannable)
    // Every web-URL match gets its own URL span carrying the matched text, and these spans may
    // overlap the section-link spans above.
    while (matcher.find()) {
        val start = matcher.start()
        val end = matcher.end()

        spannable.setSpan(FLTextUtil.FLURLSpan(matcher.group(), color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        typeface?.let { font ->
            val typefaceSpan = CustomTypefaceSpan(font)
            spannable.setSpan(typefaceSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    return spannable
}

fun CharSequence.hashtagSpan(): CharSequence = SpannableStringBuilder().apply {
    // Inside this block, this is the AlphaSpan at full opacity, and this@hashtagSpan is the
    // receiver text.
    with(AlphaSpan(1f)) {
        val alphaStart = length
        val typefaceSpan = CustomTypefaceSpan(FlipboardManager.instance.boldTypeface)
        val start = length
        // Only the "#" carries the bold typeface and alpha spans. The text appended afterwards
        // falls outside their exclusive end.
        append("#")
        setSpan(typefaceSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        setSpan(this, alphaStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        append(this@hashtagSpan)
    }
}.let { SpannedString(it) }

fun Long.formatRelativeTime(context: Context): CharSequence {
    val now = System.currentTimeMillis()
    // The difference is clamped at zero, so a future timestamp reads as "just now". For example,
    // 90 seconds ago gives 90,000 ms, which is under two minutes and so reads as one minute ago.
    val diffTime = (now - this * 1000).coerceAtLeast(0L)

    return when {
        diffTime < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        diffTime < 2 * DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string._1_minute_ago)
        // Minutes are truncated, so 59.9 minutes shows 59.
        diffTime < DateUtils.HOUR_IN_MILLIS -> StringFormatter.format(context.getString(R.string.x_minutes_ago), TimeUnit.MILLISECONDS.toMinutes(diffTime))
        diffTime < DateUtils.HOUR_IN_MILLIS * 2 -> context.getString(R.string._1_hour_ago)
        // For example, 3 hours and 40 minutes ago formats with 3.
        diffTime < DateUtils.DAY_IN_MILLIS -> StringFormatter.format(context.getString(R.string.x_hours_ago), TimeUnit.MILLISECONDS.toHours(diffTime))
        diffTime < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(R.string.yesterday)
        else -> StringFormatter.format(context.getString(R.string.x_days_ago), TimeUnit.MILLISECONDS.toDays(diffTime))
    }
}

fun Long.formatShortRelativeTime(context: Context): CharSequence {
    val now = System.currentTimeMillis()
    val diffTime = (now - this * 1000).coerceAtLeast(0L)

    return when {
        diffTime < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        // Unlike the long form, there are no special one-minute or one-hour strings, so 90 seconds
        // shows as 1 in the short minutes format.
        diffTime < DateUtils.HOUR_IN_MILLIS -> StringFormatter.format(context.getString(R.string.x_minutes_ago_short), TimeUnit.MILLISECONDS.toMinutes(diffTime))
        diffTime < DateUtils.DAY_IN_MILLIS -> StringFormatter.format(context.getString(R.string.x_hours_ago_short), TimeUnit.MILLISECONDS.toHours(diffTime))
        diffTime < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(R.string.yesterday)
        else -> StringFormatter.format(context.getString(R.string.x_days_ago_short), TimeUnit.MILLISECONDS.toDays(diffTime))
    }
}

fun Long.formatTimestamp(context: Context, shortFormat: Boolean): CharSequence {
    val now = System.currentTimeMillis()
    // The difference is not clamped here, but a future time is still at most a week away and
    // reaches the relative formatters, which clamp it themselves.
    val diffTime = now - this * 1000

    // Exactly seven days ago still counts as relative and, being over two days, shows a day count.
    return if (diffTime <= DateUtils.WEEK_IN_MILLIS) {
        if (shortFormat) this.formatShortRelativeTime(context) else this.formatRelativeTime(context)
    } else {
        // Older than a week: date only
        this.formatDate(context, false)
    }
}
