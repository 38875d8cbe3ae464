package flipboard.gui

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The app's pull-to-refresh container: pulling its content down shows the refresh spinner and
 * calls the refresh listener.
 */
class PullToRefreshView(context: Context) : SwipeRefreshLayout(context)
