package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

/**
 * An icon that takes the colour it is told: its image is tinted with the colour resource in
 * [defaultColorResource].
 */
class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /**
     * A colour resource (a plain colour or a colour state list); 0 removes the tint and shows the
     * image in its own colours.
     */
    var defaultColorResource: Int = 0
        set(value) {
            field = value
            val tint: ColorStateList? = if (value == 0) null else ContextCompat.getColorStateList(context, value)
            ImageViewCompat.setImageTintList(this, tint)
        }
}
