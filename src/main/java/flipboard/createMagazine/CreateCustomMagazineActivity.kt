/*
 * Builds the form in code, preset from the launching intent's extras (title, visibility,
 * add-to-home, type). On the create button it checks the title and sends a create request through
 * the request handler. The callback reads the response's "magazine" entry as a Magazine and moves
 * to the UI thread. There, success records the magazine, adds it to the user's list, sets the
 * result and closes the screen, while failure re-enables the button and shows a toast. The result
 * is set to cancelled in onCreate, so any exit except a success reports RESULT_CANCELED.
 */
package flipboard.createMagazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.activities.showWithToolbar
import flipboard.json.JsonMapper
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.RequestHandler
import flipboard.util.MagazineUtil

/**
 * The form that creates a magazine (or a group magazine): title, description and who can see it.
 * It creates the magazine on the server, adds it to the user's magazines and returns its id
 * ("magazine_id", with "add_to_home" and "magazine_was_group") to the screen that opened it.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

    /** What is being created. */
    enum class Type { Magazine, Group }

    private lateinit var titleInput: EditText
    private lateinit var descriptionInput: EditText
    private lateinit var addToHomeBox: CheckBox
    private lateinit var createButton: Button
    /**
     * Maps each generated radio button id to the visibility it stands for; create() looks up the
     * checked id here.
     */
    private val visibilityButtons = mutableMapOf<Int, MagazineVisibility>()
    private lateinit var visibilityGroup: RadioGroup

    /**
     * Read lazily, after the intent is available; a missing extra or one of another type gives
     * Magazine.
     */
    private val type: Type by lazy {
        (intent.getSerializableExtra(EXTRA_TYPE) as? Type) ?: Type.Magazine
    }
    private val navFrom: String by lazy { intent.getStringExtra(EXTRA_NAV_FROM) ?: "create_magazine" }

    override fun getPageName() = "create_magazine"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (24 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        titleInput = EditText(this).apply {
            hint = "Title"
            setText(intent.getStringExtra(EXTRA_TITLE))
        }
        descriptionInput = EditText(this).apply { hint = "Description (optional)" }
        visibilityGroup = RadioGroup(this)
        // A visibility passed to start() is checked first; with none, the public button is checked
        // instead.
        val preset = intent.getSerializableExtra(EXTRA_VISIBILITY) as? MagazineVisibility
        for (visibility in MagazineVisibility.values()) {
            val button = RadioButton(this).apply {
                // A generated id gives each button a distinct id, which both the group's check and
                // the visibilityButtons lookup rely on.
                id = View.generateViewId()
                text = visibility.toString()
            }
            visibilityButtons[button.id] = visibility
            visibilityGroup.addView(button)
            if (visibility == (preset ?: MagazineVisibility.publicMagazine)) {
                visibilityGroup.check(button.id)
            }
        }
        addToHomeBox = CheckBox(this).apply {
            text = "Add to home"
            isChecked = intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false)
        }
        createButton = Button(this).apply {
            text = "Create"
            setOnClickListener { create() }
        }
        val wide = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        form.addView(titleInput, wide)
        form.addView(descriptionInput, LinearLayout.LayoutParams(wide))
        form.addView(TextView(this).apply { text = "Who can see it" })
        form.addView(visibilityGroup, LinearLayout.LayoutParams(wide))
        form.addView(addToHomeBox)
        form.addView(createButton, LinearLayout.LayoutParams(wide))
        showWithToolbar(if (type == Type.Group) "New group" else "New magazine", form)
        // Only onCreated replaces this with RESULT_OK, so leaving by back or by the toolbar
        // reports a cancel.
        setResult(Activity.RESULT_CANCELED)
    }

    private fun create() {
        val title = titleInput.text.toString().trim()
        // A title that is empty after trimming shows an error on the field and sends no request.
        if (title.isEmpty()) {
            titleInput.error = "Enter a title"
            return
        }
        // A blank description is sent as null.
        val description = descriptionInput.text.toString().trim().ifEmpty { null }
        // With no button checked, checkedRadioButtonId is -1, the lookup misses and the public
        // visibility is used.
        val visibility = visibilityButtons[visibilityGroup.checkedRadioButtonId] ?: MagazineVisibility.publicMagazine
        val category = if (type == Type.Group) "group" else null
        // Disabled so that a second tap cannot send a second create while the first is pending;
        // onFailed turns it back on.
        createButton.isEnabled = false
        val manager = FlipboardManager.getInstance()
        manager.requestHandler.createMagazine(manager.user, title, description, visibility, category, null,
                object : RequestHandler.MagazineCallback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        val json = result["magazine"] as? Map<*, *>
                        // The map is turned back into JSON and parsed as a Magazine; if the entry
                        // is missing or is not a map, the result is null.
                        val magazine = json?.let { JsonMapper.fromJson(JsonMapper.toJson(it), Magazine::class.java) }
                        // The callback may run off the main thread, and the views, toasts and
                        // finish() need the UI thread.
                        runOnUiThread {
                            // A magazine without a remote id counts as a failure, because the
                            // result must carry that id.
                            if (magazine?.remoteid == null) {
                                onFailed(null)
                            } else {
                                onCreated(magazine)
                            }
                        }
                    }

                    override fun onFailure(message: String?) {
                        runOnUiThread { onFailed(message) }
                    }
                })
    }

    private fun onCreated(magazine: Magazine) {
        // Runs before the result is set and the screen is finished, so the creation is recorded
        // with navFrom and the user's list already holds the magazine when the opener reads the
        // id.
        MagazineUtil.onMagazineCreated(magazine, navFrom)
        FlipboardManager.getInstance().user.addMagazine(magazine)
        setResult(Activity.RESULT_OK, Intent()
                .putExtra(RESULT_MAGAZINE_ID, magazine.remoteid)
                .putExtra(RESULT_ADD_TO_HOME, addToHomeBox.isChecked)
                .putExtra(RESULT_WAS_GROUP, type == Type.Group))
        finish()
    }

    private fun onFailed(message: String?) {
        createButton.isEnabled = true
        // Shows the server's message if there is one, otherwise a generic message.
        Toast.makeText(this, message ?: "The magazine could not be created", Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_ADD_TO_HOME = "extra_add_to_home"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_REMOTE_ID = "extra_remote_id"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_VISIBILITY = "extra_visibility"
        const val RESULT_MAGAZINE_ID = "magazine_id"
        const val RESULT_ADD_TO_HOME = "add_to_home"
        const val RESULT_WAS_GROUP = "magazine_was_group"

        /**
         * Opens the form for result [requestCode]; [magazineTitle] and [magazineVisibility] pre-fill
         * it, [remoteId] (what the picker's row was bound to) goes along with them.
         */
        fun start(
                activity: FlipboardActivity,
                type: Type,
                addToHome: Boolean,
                navFrom: String,
                requestCode: Int,
                remoteId: String? = null,
                magazineTitle: String? = null,
                magazineVisibility: MagazineVisibility? = null
        ) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_ADD_TO_HOME, addToHome)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
                    .putExtra(EXTRA_REMOTE_ID, remoteId)
                    .putExtra(EXTRA_TITLE, magazineTitle)
            // Put only when given, so that without it the form falls back to the public
            // visibility.
            if (magazineVisibility != null) {
                intent.putExtra(EXTRA_VISIBILITY, magazineVisibility)
            }
            // The opener receives requestCode back together with the result extras set in
            // onCreated.
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
