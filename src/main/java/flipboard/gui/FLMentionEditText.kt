package flipboard.gui

import android.content.Context
import android.text.Editable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import flipboard.activities.FlipboardActivity
import flipboard.model.MentionLink

/**
 * A caption field where "@name" mentions people: once mentions are set up, each mention is shown
 * in the accent colour, and the caption's mentions come out as [MentionLink]s with their place in
 * the stripped text.
 */
class FLMentionEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    private var service: String? = null
    private var mentionColor = 0
    private var onMentionsChanged: ((List<MentionLink>) -> Unit)? = null
    private var lastMentions: List<MentionLink> = emptyList()

    private val mentionWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable) {
            highlightMentions(s)
            val mentions = getMentions()
            if (mentions.map { it.text to it.offset } != lastMentions.map { it.text to it.offset }) {
                lastMentions = mentions
                onMentionsChanged?.invoke(mentions)
            }
        }
    }

    /**
     * Turns mentions on for users of the given service (for example "flipboard"), coloured with
     * the activity's accent colour; onMentionsChanged, when given, hears each change of the
     * mentions.
     */
    fun setupMentions(activity: FlipboardActivity, service: String, onMentionsChanged: ((List<MentionLink>) -> Unit)?) {
        val firstSetup = this.service == null
        this.service = service
        this.onMentionsChanged = onMentionsChanged
        val colors = activity.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        mentionColor = colors.getColor(0, currentTextColor)
        colors.recycle()
        if (firstSetup) {
            addTextChangedListener(mentionWatcher)
        }
        text?.let(::highlightMentions)
    }

    /**
     * The caption as it is sent: the text without leading and trailing blanks.
     */
    fun getStrippedText(): String = text?.toString()?.trim().orEmpty()

    /**
     * The mentions in the stripped text, in order; none before setupMentions.
     */
    fun getMentions(): List<MentionLink> {
        val mentionService = service ?: return emptyList()
        val stripped = getStrippedText()
        return MENTION.findAll(stripped).map { match ->
            val name = match.groupValues[1]
            MentionLink(MENTION_TYPE, "$mentionService/$name", match.value, match.range.first, match.value.length)
        }.toList()
    }

    private fun highlightMentions(editable: Editable) {
        editable.getSpans(0, editable.length, MentionSpan::class.java).forEach { editable.removeSpan(it) }
        if (service == null) {
            return
        }
        MENTION.findAll(editable).forEach { match ->
            editable.setSpan(MentionSpan(mentionColor), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** The colour of a mention; its own class so only these spans are removed again. */
    private class MentionSpan(color: Int) : ForegroundColorSpan(color)

    private companion object {
        const val MENTION_TYPE = "user"
        /** An "@" at the start or after a blank, then the name: letters, digits, "_" and ".". */
        val MENTION = Regex("(?<!\\S)@([\\p{L}\\p{N}_.]+)")
    }
}
