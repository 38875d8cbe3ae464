package flipboard.service

import android.content.Context

/**
 * Developer overrides of the ad units (GAM, pre-roll) and of the floor price (FLCPM), kept in the
 * app settings. An empty entry removes the override.
 */
object AdOverrides {
    private const val GAM_AD_UNIT = "ad_override_gam_ad_unit_id"
    private const val PREROLL_AD_UNIT = "ad_override_preroll_ad_unit_id"
    private const val FLCPM = "ad_override_flcpm"

    fun getGamAdUnitIdOverride(): String? = SharedPrefs.getAppPrefs().getString(GAM_AD_UNIT, null)

    fun editGamAdUnitIdOverride(context: Context, onChanged: () -> Unit) = editSetting(context, "GAM ad unit id", GAM_AD_UNIT, onChanged)

    fun getPrerollAdUnitIdOverride(): String? = SharedPrefs.getAppPrefs().getString(PREROLL_AD_UNIT, null)

    fun editPrerollAdUnitIdOverride(context: Context, onChanged: () -> Unit) = editSetting(context, "Pre-roll ad unit id", PREROLL_AD_UNIT, onChanged)

    fun getFlcpmOverride(): String? = SharedPrefs.getAppPrefs().getString(FLCPM, null)

    fun editFlcpmOverride(context: Context, onChanged: () -> Unit) = editSetting(context, "FLCPM", FLCPM, onChanged)
}
