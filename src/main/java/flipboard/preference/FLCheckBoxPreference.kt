package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference

/**
 * A settings check box that reports taps on it: each tap submits a usage event naming the row's
 * feature id.
 */
open class FLCheckBoxPreference(context: Context) : CheckBoxPreference(context) {
    private var featureId: String? = null

    fun setFeatureId(featureId: String) {
        this.featureId = featureId
    }

    override fun onClick() {
        super.onClick()
        reportSettingTap(featureId)
    }
}
