package app.ui

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.R
import flipboard.model.ItemPrice
import flipboard.model.ValidSectionLink
import java.util.Locale

/**
 * The texts of a section's action bar and of an item's publisher line.
 */
object PackageTitleProvider {

    /** The title of the bar's app button: the app's name. */
    fun getTitle(context: Context): CharSequence = context.getString(R.string.app_name)

    /**
     * The publisher line of an item: the author's section title (or [authorName]) in [color],
     * tappable when there is a section link ([onClick] gets it), followed by the item's price in
     * [locale]'s format when it has one. Empty when there is nothing to show.
     */
    fun buildTitle(
            context: Context,
            authorSectionLink: ValidSectionLink?,
            authorName: String?,
            itemPrice: ItemPrice?,
            color: Int,
            locale: Locale,
            onClick: (ValidSectionLink) -> Unit
    ): CharSequence {
        val builder = SpannableStringBuilder()
        val name = authorSectionLink?.title?.takeIf { it.isNotBlank() } ?: authorName
        if (!name.isNullOrBlank()) {
            builder.append(name)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    authorSectionLink?.let(onClick)
                }

                override fun updateDrawState(paint: TextPaint) {
                    paint.color = color
                    paint.isUnderlineText = false
                }
            }, 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        itemPrice?.format(locale)?.let { price ->
            if (builder.isNotEmpty()) builder.append(" · ")
            builder.append(price)
        }
        return builder
    }
}
