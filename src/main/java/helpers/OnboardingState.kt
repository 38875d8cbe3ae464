package helpers

import androidx.core.content.edit
import flipboard.service.SharedPrefs

/**
 * The step the user has reached in the first-run onboarding of the home carousel, kept in the
 * app's settings (0 until onboarding starts).
 */
object OnboardingState {
    private const val KEY = "onboarding_step"

    @JvmStatic
    fun getStep(): Int = SharedPrefs.getAppPrefs().getInt(KEY, 0)

    @JvmStatic
    fun setStep(step: Int) {
        SharedPrefs.getAppPrefs().edit { putInt(KEY, step) }
    }
}
