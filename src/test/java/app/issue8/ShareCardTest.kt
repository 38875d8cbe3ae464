/*
 * Tests share cards. "Share" in the item menu writes a PNG card to the cache and sends it through
 * a chooser. ArticlePackage renders a card view for an item. render() binds a fresh card, records
 * its callbacks and waits on the server until onFinished. Each check therefore reads a card that
 * has either loaded its picture or given up on it.
 */
package app.issue8

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import flipboard.service.FlipboardManager
import flipboard.sharepackages.ArticlePackage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import packages.PackageView
import testing.ContentServerRule
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareCardTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun sharesTheItemsCardWithItsTitleAndLink() {
        val activity = Screen.home(server)
        Screen.itemMenu(activity, "Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT, carrying the item's title as subject
        // and its source URL as text.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        assertEquals("Chips get smaller again", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://chipnews.example/tech-1", send.getStringExtra(Intent.EXTRA_TEXT))
        val card = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(activity.getString(R.string.file_provider_authority), card.authority)
        // The stream Uri's last segment names the file in the cache root, and that file starts
        // with the PNG signature bytes 89 50.
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), File(activity.cacheDir, card.lastPathSegment!!).readBytes().take(2))
    }

    /** Binds a card for the item and waits until it reports finished; returns the callbacks heard. */
    private fun render(card: ArticlePackage, json: String, showSource: Boolean): List<String> {
        val heard = mutableListOf<String>()
        // Set before bind, so every callback from this bind is recorded, in order.
        card.setRenderCallback(object : PackageView.RenderCallback {
            override fun onRendered(view: View) { heard += "rendered" }
            override fun onFinished() { heard += "finished" }
        })
        card.bind(FlipboardManager.instance.user.sections.first(), Screen.item(json), showSource)
        // Waits on "finished" only. The list keeps the order the callbacks came in, and the first
        // case checks that order.
        server.idleUntil { "finished" in heard }
        return heard
    }

    private fun ArticlePackage.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun aFlipboardArticleCardShowsItsPictureWithAttributionOthersPlainColours() {
        val activity = Screen.home(server)
        // A new unattached card per case, so no state carries from one bind to the next.
        val card = { LayoutInflater.from(activity).inflate(R.layout.article_package, null) as ArticlePackage }
        // The JSON is left open so each case can append its own image part. The flipboard.com
        // source is what makes this a Flipboard article.
        val article = """{"id":"f","type":"post","title":"On Flipboard","authorDisplayName":"Ada Reader","sourceURL":"https://flipboard.com/@ada/f","""
        val shown = card()
        // A picture that loads, with showSource false: the title, author and attribution show and
        // the icon is hidden.
        assertEquals(listOf("rendered", "finished"), render(shown, article + """"image":{"largeURL":"/images/0000ff.png?w=640&h=400","attribution":"Photo: Lin"}}""", false))
        assertEquals("On Flipboard", shown.text(R.id.package_title).text)
        assertEquals("Ada Reader", shown.text(R.id.package_subtitle).text)
        assertEquals("Photo: Lin", shown.text(R.id.package_attribution).text)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.package_icon).visibility)
        val picture = Screen.find(shown.findViewById(R.id.package_media), ImageView::class.java)!!.drawable as BitmapDrawable
        // The loaded bitmap must be 500 px wide even though the URL requests w=640.
        assertEquals(500, picture.bitmap.width)

        // A picture that fails to load, or an article from elsewhere, leaves plain colours.
        val missing = card()
        // The picture fails to load, so the attribution is hidden and the title falls back to
        // black text.
        render(missing, article + """"image":{"largeURL":"/uploads/404"}}""", true)
        assertEquals(View.GONE, missing.text(R.id.package_attribution).visibility)
        assertEquals(Color.BLACK, missing.text(R.id.package_title).currentTextColor)
        val plain = card()
        // A source other than Flipboard with showSource true: no subtitle, black title, and the
        // source icon shown.
        render(plain, """{"id":"p","type":"post","title":"Elsewhere","sourceURL":"https://chipnews.example/p","image":{"largeURL":"/images/00ff00.png"}}""", true)
        assertEquals(Color.BLACK, plain.text(R.id.package_title).currentTextColor)
        assertEquals(View.GONE, plain.text(R.id.package_subtitle).visibility)
        assertEquals(View.VISIBLE, plain.findViewById<View>(R.id.package_icon).visibility)
    }
}
