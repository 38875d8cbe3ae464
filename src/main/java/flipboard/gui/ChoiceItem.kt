package flipboard.gui

/**
 * One row of a chooser list: its title and icon resources and what picking it does.
 */
data class ChoiceItem(val titleResId: Int, val iconResId: Int, val action: () -> Unit)
