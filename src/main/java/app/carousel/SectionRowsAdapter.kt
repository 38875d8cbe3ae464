package app.carousel

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.SectionNavigator
import flipboard.service.Section

/**
 * A plain list of sections (the profile, search and TV tabs, a service's sections): a text row
 * each, a tap opening the section's feed, logged as opened from [navFrom].
 */
class SectionRowsAdapter(private val navFrom: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = mutableListOf<Section>()

    /** Shows these sections in place of the earlier ones. */
    fun show(found: List<Section>) {
        sections.clear()
        sections.addAll(found)
        notifyDataSetChanged()
    }

    override fun getItemCount() = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = TextView(parent.context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val padding = (16 * parent.resources.displayMetrics.density + 0.5f).toInt()
            setPadding(padding, padding / 2 + padding / 4, padding, padding / 2 + padding / 4)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = sections[position]
        (holder.itemView as TextView).text = section.title
        holder.itemView.setOnClickListener {
            SectionNavigator.forSection(section).open(it.context, navFrom)
        }
    }
}
