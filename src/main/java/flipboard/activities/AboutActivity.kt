package flipboard.activities

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.R

/**
 * The About screen: the app's name and version, and the way to its licenses.
 */
class AboutActivity : FlipboardActivity() {

    override fun getPageName() = "about"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (24 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.app_name)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = "Version " + versionName()
                gravity = Gravity.CENTER
            })
            addView(Button(context).apply {
                text = "Licenses"
                setOnClickListener {
                    startActivity(GenericFragmentActivity.createIntent(this@AboutActivity, "Licenses",
                            GenericFragmentActivity.TYPE_LICENSES, "about"))
                }
            })
        }
        showWithToolbar(getString(R.string.app_name), content)
    }

    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (e: Exception) {
        "?"
    }
}
