package flipboard.preference

import android.content.Context
import androidx.preference.Preference
import flipboard.toolbox.usage.UsageEvent

/**
 * A settings row that reports taps on it: each tap submits a usage event naming the row's
 * feature id.
 */
open class FLPreference(context: Context) : Preference(context) {
    private var featureId: String? = null

    fun setFeatureId(featureId: String) {
        this.featureId = featureId
    }

    override fun onClick() {
        reportSettingTap(featureId)
        super.onClick()
    }
}

/** Submits that the settings row of [featureId] was tapped; rows without one are not reported. */
internal fun reportSettingTap(featureId: String?) {
    featureId ?: return
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "settings")
            .set(UsageEvent.CommonEventData.target_id, featureId)
            .submit()
}
