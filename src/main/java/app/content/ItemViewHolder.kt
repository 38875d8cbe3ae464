/*
 * Base holder that binds a VideoListRow to its view.
 */
package app.content

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: VideoListRow)

}
