package flipboard.gui.section

import android.content.Context
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.SharedPrefs

/**
 * Page templates for flipping through a section, and the one a developer forces for every
 * section (a setting, "force_section_template"); without one, each page shows one item.
 */
object SectionTemplates {
    private const val PREF_KEY = "force_section_template"
    private const val NOT_FORCED = "(Not forced)"

    /** The templates a developer can force: the name and how many items go on one page. */
    private val templates = listOf(Template("single", 1), Template("double", 2), Template("triple", 3))

    @JvmStatic
    fun forcedTemplate(): Template? {
        val name = SharedPrefs.getAppPrefs().getString(PREF_KEY, null) ?: return null
        return templates.firstOrNull { it.name == name }
    }

    /** Lets the developer pick a template (or none); the callback gets the name shown for the pick. */
    @JvmStatic
    fun pickTemplate(context: Context, onPicked: (String) -> Unit) {
        val names = listOf(NOT_FORCED) + templates.map { it.name }
        MaterialAlertDialogBuilder(context)
                .setTitle("Force section template")
                .setItems(names.toTypedArray()) { _, which ->
                    SharedPrefs.getAppPrefs().edit {
                        if (which == 0) remove(PREF_KEY) else putString(PREF_KEY, names[which])
                    }
                    onPicked(names[which])
                }
                .show()
    }
}

/**
 * A page template: its name and the number of items on each page.
 */
class Template(val name: String, val itemsPerPage: Int)
