package flipboard.util

import android.text.TextUtils
import android.view.View
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.net.URLDecoder
import java.util.Locale

/**
 * Helpers shared by the magazine, flip and ad code: ids, the user agent, snackbars, text
 * direction and button tints.
 */
object MagazineUtil {

    /** Shows a snackbar with the message; a duration of -1 is Snackbar.LENGTH_SHORT. */
    @JvmStatic
    fun showSnackbar(view: View, activity: FlipboardActivity, messageRes: Int, duration: Int) {
        if (activity.isFinishing) return
        SnackbarUtil.showMessage(view, activity.getString(messageRes), duration)
    }

    /** The web view's user agent with the app's name and version appended. */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(userAgent: String): String {
        val context = FlipboardManager.instance.appContext
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return "$userAgent Flipboard/${version ?: "0"} (Android)"
    }

    /** The magazine's own id: the last segment of its remote id ("sid/ada/magazine/1" gives "1"). */
    @JvmStatic
    fun getMagazineId(remoteId: String): String =
            URLDecoder.decode(remoteId, "UTF-8").substringAfterLast('/')

    /** Reports a newly created magazine. */
    @JvmStatic
    fun onMagazineCreated(magazine: Magazine, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid?.let { getMagazineId(it) })
                .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory ?: "")
                .set(UsageEvent.CommonEventData.type,
                        if (magazine.isMagazineVisible()) UsageEvent.EventDataType.public_mag else UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
    }

    /** Right-to-left for text in a right-to-left language, otherwise left-to-right. */
    @JvmStatic
    fun layoutDirectionFor(language: String?): Int {
        if (language.isNullOrBlank()) return View.LAYOUT_DIRECTION_LTR
        return TextUtils.getLayoutDirectionFromLocale(Locale.forLanguageTag(language))
    }

    /** White on an image (inverted), the brand colour when highlighted, otherwise dark grey. */
    @JvmStatic
    fun updateButtonTint(button: FLChameleonImageView, inverted: Boolean, highlighted: Boolean) {
        button.defaultColorResource = when {
            highlighted -> R.color.brand_red
            inverted -> R.color.white
            else -> R.color.gray_dark
        }
    }
}
