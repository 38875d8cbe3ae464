package listeners

/**
 * A view told when it becomes visible to the user or stops being so. Each kind of view reacts
 * under its own name (ads track viewability, videos prepare auto-play, carousels start their
 * pages); a host tells a view through all of them, and the ones it does not override just return
 * the state.
 */
interface ViewVisibilityListener {
    fun handleVisibility(visible: Boolean): Boolean = visible

    fun prepareAutoPlay(play: Boolean): Boolean = play

    fun onSelectedChanged(selected: Boolean): Boolean = selected

    fun setVisibilityState(visible: Boolean): Boolean = visible

    fun setActive(active: Boolean): Boolean = active

    fun onViewableChanged(isViewable: Boolean): Boolean = isViewable
}
