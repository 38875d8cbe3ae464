/*
 * Turns a list of magazine feed items into fixed-width cards for a horizontal RecyclerView.
 * onCreateViewHolder builds each card in code and keeps its cover, title and curator views in a
 * CardHolder, so onBindViewHolder fills them without lookups. Binding loads the cover, sets the
 * texts and installs a click listener that finds or creates the magazine's section through the
 * user and opens it.
 */
package flipboard.gui.section.item

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Compact cards of suggested magazines in a horizontal row: cover, title and curator. A tap opens
 * the magazine.
 */
class MagazineCarouselAdapter(
        private val section: Section,
        private val magazines: List<FeedItem>
) : RecyclerView.Adapter<MagazineCarouselAdapter.CardHolder>() {

    class CardHolder(val card: LinearLayout, val cover: ImageView, val title: TextView, val curator: TextView) :
            RecyclerView.ViewHolder(card)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val context = parent.context
        /**
         * 160dp in pixels; the card and its square cover share this width, e.g. 320 pixels at a
         * density of 2.
         */
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, context.resources.displayMetrics).toInt()
        val cover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val title = TextView(context).apply { maxLines = 2 }
        val curator = TextView(context).apply {
            maxLines = 1
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(cover, LinearLayout.LayoutParams(width, width))
            addView(title)
            addView(curator)
        }
        return CardHolder(card, cover, title, curator)
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val magazine = magazines[position]
        val context = holder.card.context
        // Clears the recycled cover first, so a previous magazine's picture does not show while
        // the new one loads.
        holder.cover.setImageDrawable(null)
        ImageLoader.with(context).placeholder(R.color.image_placeholder).loadUrl(magazine.imageUrl).into(holder.cover)
        holder.title.text = magazine.title
        // Without an author the curator text is null and the line is empty instead of keeping a
        // recycled name.
        holder.curator.text = magazine.authorDisplayName?.let { String.format(context.getString(R.string.curated_by_fmt), it) }
        val remoteId: String? = magazine.remoteid
        if (remoteId != null) {
            holder.card.setOnClickListener {
                // The section is looked up or created only when the card is tapped, not while
                // binding.
                val magazineSection = FlipboardManager.instance.user.getOrCreateSection(remoteId, magazine.feedType,
                        magazine.title, magazine.service, magazine.imageUrl, false)
                // A card for the section already shown opens nothing new.
                if (!magazineSection.isSameSection(section)) {
                    SectionNavigator.forSection(magazineSection).open(context, "pagebox")
                }
            }
        } else {
            // A recycled holder would otherwise keep the listener of the magazine it showed
            // before.
            holder.card.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int = magazines.size
}
