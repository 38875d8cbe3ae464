package flipboard.io

import flipboard.service.Section

/**
 * The home carousel as the content server keeps it: the favourite sections in their order, and
 * the dynamic feeds the user hid (opt-outs).
 */
data class IoResult(val favorites: List<Section>, val optOuts: List<Section>) {
    /** The sections the home carousel shows: the favourites. */
    val sections: List<Section>
        get() = favorites
}
