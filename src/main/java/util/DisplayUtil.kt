package util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.util.AppLogger
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Screen sizes and unit conversions, the soft keyboard, and the small view and system chores the
 * screens share (open a link, copy text, create a file).
 */
object DisplayUtil {

    /** The metrics of the app's display (the system's before the app core exists). */
    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = FlipboardManager.instance?.appContext?.resources?.displayMetrics
                ?: Resources.getSystem().displayMetrics

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** The longer side of the screen in pixels. */
    @JvmStatic
    fun screenLong(): Int = max(displayMetrics.widthPixels, displayMetrics.heightPixels)

    /** The shorter side of the screen in pixels. */
    @JvmStatic
    fun screenShort(): Int = min(displayMetrics.widthPixels, displayMetrics.heightPixels)

    /** The height of a cover card: half the screen's height. */
    @JvmStatic
    fun getCoverHeight(): Int = displayMetrics.heightPixels / 2

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    /** The colour [ratio] of the way from [from] to [to] (0 gives from, 1 gives to), per channel. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int {
        val r = ratio.coerceIn(0f, 1f)
        val inverse = 1f - r
        return Color.argb(
                (Color.alpha(from) * inverse + Color.alpha(to) * r).roundToInt(),
                (Color.red(from) * inverse + Color.red(to) * r).roundToInt(),
                (Color.green(from) * inverse + Color.green(to) * r).roundToInt(),
                (Color.blue(from) * inverse + Color.blue(to) * r).roundToInt())
    }

    @JvmStatic
    fun concat(first: String?, second: String?): String = first.orEmpty() + second.orEmpty()

    /** Readies a paint for drawing the app's text: antialiased, in the default font if it has none. */
    @JvmStatic
    fun applyFont(context: Context, paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        if (paint.typeface == null) {
            paint.typeface = Typeface.DEFAULT
        }
        // The text follows the user's font size setting.
        paint.textSize = paint.textSize * context.resources.configuration.fontScale
    }

    /** Shows [text], or hides the view (GONE) when it is null or blank. */
    @JvmStatic
    fun setTextOrGone(textView: TextView, text: CharSequence?) = ColorCompat.setTextOrHide(textView, text)

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        hideKeyboard(activity, view)
    }

    private fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Focuses [view] and shows the keyboard for it; [flags] as InputMethodManager.showSoftInput takes them. */
    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) {
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(view, flags)
    }

    /** Opens the link in the app that handles it; nothing happens when no app does. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLogger.ROOT.debug("no app opens %s", uri)
        }
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /**
     * A new file [fileName] in the folder [dirName] of the app's cache (the folder is created);
     * null when it cannot be created.
     */
    @JvmStatic
    fun createFile(context: Context, dirName: String, fileName: String): File? {
        val dir = File(context.cacheDir, dirName)
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val file = File(dir, fileName)
        return try {
            if (file.exists() || file.createNewFile()) file else null
        } catch (e: IOException) {
            null
        }
    }
}
