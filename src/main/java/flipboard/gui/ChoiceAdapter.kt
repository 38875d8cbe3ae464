/*
 * Adapts a fixed list of ChoiceItem entries for list dialogs. Each row shows the item's icon and
 * title from resources. getItem returns the ChoiceItem itself, so a click handler can run its
 * action, and the position doubles as the id.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.R

class ChoiceAdapter(private val items: List<ChoiceItem>) : BaseAdapter() {
    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // Reuses a recycled row when one is given, else inflates choice_item without attaching it
        // to the parent.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.choice_item, parent, false)
        view.findViewById<ImageView>(R.id.choice_item_icon).setImageResource(item.iconResId)
        view.findViewById<TextView>(R.id.choice_item_text).setText(item.titleResId)
        return view
    }
}
