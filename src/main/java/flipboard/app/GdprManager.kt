/*
 * Decides whether GDPR consent is needed, loads the Sourcepoint consent library to show its
 * consent message or privacy manager, and passes the resulting TCF consent string to the InMobi
 * SDK and to listeners on consentResult. State lives in this singleton's in-memory flags plus a
 * user preference that records whether consent was retrieved. tryGetGdprConsentData and
 * tryShowGdprPrivacyManager both go through buildConsentLibrary, whose callbacks reset the loading
 * and showing flags. Because of this, repeated calls while a load or dialog is in progress do
 * nothing. Whether consent is enabled at all comes from an override preference, or else from the
 * magazine config.
 */
package flipboard.app

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.inmobi.sdk.InMobiSdk
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib
import dialogs.OnDialogDismissListener
import events.EventEmitter
import helpers.getStringOrNull
import flipboard.activities.FlipboardActivity
import flipboard.gui.CancelableBottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.service.MagazineDefaults
import flipboard.service.SharedPrefs
import flipboard.util.AppLogger
import org.json.JSONObject
import app.ui.CrashLogger
import app.R.style as Themes
import ui.ViewDialogFragment

/**
 * A singleton class for showing the SourcePoint consent UI, getting the GDPR consent String and passing that to the
 * Ad SDKs.
 */
object GdprManager {
    private val log = AppLogger.create("gdpr_manager")
    /**
     * Set from the TCF data when consent is ready. It gates whether the privacy manager can be
     * opened and whether a new consent string is kept.
     */
    private var gdprApplies = false
    /**
     * Stops a second library load from starting. It is set by tryGetGdprConsentData and cleared
     * only by the consent-ready and error callbacks.
     */
    private var sourcepointLoading = false
    /**
     * Set once the consent UI has been displayed and never reset in this object, so later
     * tryGetGdprConsentData calls in the same process return false.
     */
    private var consentUiShown = false
    /**
     * Cleared by the dismiss, finish, ready and error paths and by setPrivacyManagerShowing, so
     * tryShowGdprPrivacyManager does not stack privacy manager dialogs.
     */
    private var privacyManagerShowing = false
    /**
     * Emits after each consent-ready callback, with an empty string when no consent string is
     * held.
     */
    val consentResult = EventEmitter<String>()
    private var consentString: String? = null

    /**
     * Removes the consent data the library wrote to the default shared preferences. The
     * pref_key_gdpr_consent_retrieved flag in user prefs is left untouched.
     */
    fun clearGdprPreferences(context: Context) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        // All values stored by Sourcepoint
        editor.remove("sp.gdpr.consentUUID")
        editor.remove("sp.gdpr.metaData")
        editor.remove("sp.gdpr.euconsent")
        editor.remove("sp.gdpr.authId")
        editor.remove("sp.gdpr.userConsent")
        editor.apply()
        // All TCF preferences stored by Sourcepoint begin with 'IABTCF_'
        for (key in pref.getAll().keys) {
            if (key.startsWith("IABTCF_")) {
                pref.edit {
                    remove(key)
                }
            }
        }
    }

    private fun updateInMobiConsent() {
        val consentObject = JSONObject()
        // A null or blank string means no consent is available. gdpr is sent as the string "1" or
        // "0", not as a boolean.
        val hasConsent = !consentString.isNullOrBlank()
        consentObject.put("gdpr_consent_available", hasConsent)
        consentObject.put("gdpr", if (gdprApplies) "1" else "0")
        consentString?.let { consentObject.put("gdpr_consent", consentString) }
        InMobiSdk.updateGDPRConsent(consentObject)
    }

    @JvmStatic
    fun setPrivacyManagerShowing(value: Boolean) {
        privacyManagerShowing = value
    }

    fun getConsentString(): String? = consentString
    fun setConsentString(value: String?) {
        consentString = value
    }
    fun isGdprApplies(): Boolean = gdprApplies
    fun setGdprApplies(value: Boolean) {
        gdprApplies = value
    }
    /**
     * True only when consent is enabled, has not yet been retrieved for this user, and the user
     * has a uid.
     */
    fun needsConsent(): Boolean {
        return isConsentEnabled() && !isConsentRetrieved() && FlipboardManager.instance.user.hasUid()
    }

    /**
     * Shows a cancelable loading dialog straight away, which the UI-ready, consent-ready and error
     * callbacks dismiss. The two dialog holders are captured by the callbacks, so
     * onConsentUIFinished can dismiss whichever kind was shown.
     */
    private fun buildConsentLibrary(activity: FlipboardActivity, isPrivacyManager: Boolean = false): GDPRConsentLib {
        activity.createLoadingDialog().setCancelable(true).show()

        var gdprConsentBottomSheetDialog: CancelableBottomSheetDialog? = null
        var gdprConsentMessageDialog: ViewDialogFragment? = null

        // Release builds and other builds use different account, property and campaign settings,
        // which are passed through unchanged.
        val sourcepointConfig =
            if (FlipboardManager.instance.isReleaseAndroid) {
                GDPRConsentLib.newBuilder(1142, "android.briefing", 9347, "393135", activity)
            } else {
                GDPRConsentLib.newBuilder(1142, "android.flipboard", 6368, "149961", activity)
            }
        with (sourcepointConfig) {
            setTargetingParam("GDPR", "True")
            // A preference selects the staging campaign, and it defaults to false.
            setStagingCampaign(SharedPrefs.getAppPrefs().getBoolean("pref_key_use_gdpr_staging_environment", false))
            setOnConsentUIReady {
                if (log.isEnabled) {
                    Log.d(if (log === AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + log.name, "(GDPR) onConsentUIReady")
                }
                activity.dismissLoadingDialog()
                // If the activity stopped being active while the library loaded, no dialog is
                // attached and consentUiShown stays false, so a later call can try again.
                if (!activity.isActive()) {
                    // activity is no longer showing so always reset privacy manager dialog showing state to false
                    privacyManagerShowing = false
                    return@setOnConsentUIReady
                }
                consentUiShown = true
                // On automotive, the view goes into a non-draggable bottom sheet sized to the
                // content container height. It can be cancelled only when it was opened as the
                // privacy manager.
                if(FlipboardManager.instance.isAutomotive()) {
                    val messageContainerHeight = activity.getContentContainer().height
                    it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, messageContainerHeight)
                    it.setBackgroundColor(Color.TRANSPARENT)
                    gdprConsentBottomSheetDialog = CancelableBottomSheetDialog(activity, Themes.bottomSheetDialog).apply {
                        setContentView(it)
                        // the sheet can't be dismissed by dragging or by tapping outside of it
                        setDraggable(false)
                        setCanceledOnTouchOutside(false)
                        setCancelable(isPrivacyManager)
                        behavior.peekHeight = activity.getContentContainer().height
                        setOnDismissListener {
                            privacyManagerShowing = false
                        }
                        show()
                    }
                } else {
                    // Elsewhere the message view fills a dialog fragment the user cannot cancel,
                    // so it closes only through onConsentUIFinished.
                    it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    it.setBackgroundColor(Color.TRANSPARENT)
                    gdprConsentMessageDialog = ViewDialogFragment(it).apply {
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        setOnDismissListener(object : OnDialogDismissListener {
                            override fun onDismiss(dialog: DialogFragment)  {
                                privacyManagerShowing = false
                            }
                        })
                        show(activity.supportFragmentManager, "gdpr_manager")
                    }
                }
            }
            setOnConsentUIFinished {
                log.debug("(GDPR) onConsentUIFinished")
                privacyManagerShowing = false
                gdprConsentBottomSheetDialog?.dismiss()
                gdprConsentMessageDialog?.dismiss()
            }
            setOnConsentReady { userConsent ->
                activity.dismissLoadingDialog()
                privacyManagerShowing = false
                sourcepointLoading = false
                // gdprApplies is true only when the TCF value is exactly 1. Consent counts as
                // retrieved whenever the library returns any non-null string, even if GDPR does
                // not apply.
                gdprApplies = userConsent.TCData["IABTCF_gdprApplies"] == 1
                setConsentRetrieved(userConsent.consentString != null)
                // When GDPR does not apply, consentString keeps its earlier value. The emitted
                // value is then that earlier string, or an empty string if none was set.
                if (gdprApplies) {
                    consentString = userConsent.consentString
                }
                updateInMobiConsent()
                consentResult.emit(consentString ?: "")
            }
            // Errors are logged as non-fatal and consentResult is not emitted, so listeners get no
            // value for this attempt.
            setOnError { error ->
                activity.dismissLoadingDialog()
                privacyManagerShowing = false
                sourcepointLoading = false
                CrashLogger.logNonFatal(error, "SourcePoint GDPR Library failed to load")
            }
            // Only users who are not anonymous pass their uid as the auth id.
            if (!FlipboardManager.instance.user.isAnonymous()) {
                setAuthId(FlipboardManager.instance.user.uid)
            }
        }
        return sourcepointConfig.build()
    }

    // Calls to this method will show the consent UI if needed and the user needs to choose their privacy settings.
    // Otherwise, retrieves the locally stored consent string.
    // Returns true if the consent UI has to be shown and the result will be emitted on consentResult, false if the
    // local GDPR string was all that was needed or GDPR consent is disabled and there is nothing to do.
    fun tryGetGdprConsentData(activity: FlipboardActivity, isPrivacyManager: Boolean = false): Boolean {
        if (log.isEnabled) {
            Log.d(
                if (log === AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + log.name,
                "(GDPR) [${activity.localClassName}] tryGetGdprConsentData, GDPR enabled: ${isConsentEnabled()}, GDPR String: $consentString,  Flipboard uid: ${FlipboardManager.instance.user.hasUid()}"
            )
        }
        // Example: with consent enabled and already retrieved, a normal call returns false. With
        // isPrivacyManager true it continues, unless the UI was already shown or a load is
        // pending. run() then starts the library's consent flow.
        if (isConsentEnabled() && (isPrivacyManager || !isConsentRetrieved()) && !consentUiShown && !sourcepointLoading) {
            sourcepointLoading = true
            log.debug("(GDPR) loading Sourcepoint")
            buildConsentLibrary(activity).run()
            return true
        }
        return false
    }

    fun tryShowGdprPrivacyManager(activity: FlipboardActivity) {
        log.debug("(GDPR) [${activity.localClassName}] tryShowGdprPrivacyManager")
        // Requires gdprApplies, which becomes true only after a consent-ready callback in this
        // process or a setGdprApplies call.
        if (isConsentEnabled() && gdprApplies && !privacyManagerShowing) {
            privacyManagerShowing = true
            buildConsentLibrary(activity, true).showPm()
        }
    }

    fun isEnabled() = isConsentEnabled()

    /**
     * The override is stored as the enum ordinal in string form. "1" forces consent on, "2" forces
     * it off, and a missing value or "0" falls back to the config flag.
     */
    private fun isConsentEnabled(): Boolean {
        // Allow consent to be manually enabled/disabled via a preference.
        val preference = SharedPrefs.getAppPrefs().getStringOrNull("pref_key_override_enable_gdpr_consent")
        return when ((preference ?: "0").toInt()) {
            GdprOverride.FORCE_ENABLE.ordinal -> true
            GdprOverride.FORCE_DISABLE.ordinal -> false
            else ->  !MagazineDefaults.getConfig().disableConsentGDPR
        }
    }

    /**
     * Kept in user prefs and defaults to false, so a user with nothing stored has not retrieved
     * consent.
     */
    private fun isConsentRetrieved(): Boolean {
        return SharedPrefs.getUserPrefs().getBoolean("pref_key_gdpr_consent_retrieved", false)
    }

    private fun setConsentRetrieved(value: Boolean) {
        SharedPrefs.getUserPrefs().edit().putBoolean("pref_key_gdpr_consent_retrieved", value).apply()
    }

    /**
     * The ordinals of these entries are the values stored in the override preference, so
     * reordering them changes the meaning of settings already saved.
     */
    enum class GdprOverride(val displayName: String) {
        NO_OVERRIDE("(No override)"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable");
    }
}
