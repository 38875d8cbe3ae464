package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * The vertical list of boards to choose from when creating one, and the entry type that stands
 * for a custom board (the user picks its topics) rather than a ready-made topic board.
 */
class BoardsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    init {
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * A custom board, built around the topic with this remote id.
     */
    class CustomBoardInfo(remoteid: String) : TopicInfo() {
        init {
            this.remoteid = remoteid
        }
    }
}
