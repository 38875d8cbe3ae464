/*
 * DiffUtil callback for TopicInfo lists: two items match when equals says so, but their contents
 * count as unchanged only when both are the same instance.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    override fun areItemsTheSame(oldItem: TopicInfo,
                                 newItem: TopicInfo): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: TopicInfo,
                                    newItem: TopicInfo): Boolean {
        // An equal but newly created object is therefore reported as changed.
        return oldItem === newItem
    }
}
