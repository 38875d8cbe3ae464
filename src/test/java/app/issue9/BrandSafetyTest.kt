/*
 * Tests brandSafetyKeysOf, which gathers keys from the feed items next to an ad, and allows, which
 * decides whether an ad may show beside those items. The helpers build posts with a title, URL,
 * optional topic link and nsfw flag, and MRAID ads with a given adType and exclusion words.
 */
package app.issue9

import app.carousel.allows
import app.carousel.brandSafetyKeysOf
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrandSafetyTest {
    private fun item(title: String, url: String, topic: String? = null, nsfw: Int = 0) = FeedItem().apply {
        setType("post")
        setTitle(title)
        setSourceURL(url)
        this.nsfw = nsfw
        // A null topic leaves sectionLinks null rather than an empty list.
        sectionLinks = topic?.let { listOf(FeedSectionLink().apply { type = FeedSectionLink.TYPE_TOPIC; this.title = it }) }
    }

    private fun ad(adType: String, vararg excluded: String) = Ad().apply {
        // Every ad is mraid; only the item's adType varies between cases.
        ad_type = "mraid"
        brand_safety_exclusions = excluded.toList()
        item = FeedItem().apply { setType("mraid"); this.adType = adType }
    }

    @Test
    fun keysComeFromTheItemsNextToTheAd() {
        // Curly quotes, the possessive, # and brackets are stripped. Tags keep only #words,
        // keywords are the lower-cased words of every title, and topics are lower-cased too.
        val keys = brandSafetyKeysOf(listOf(item("“Apple’s #Deals (new)", "https://a.example/1", "Tech"), item("More", "https://b.example/2")))
        assertEquals(setOf("deals"), keys.tags)
        assertEquals(setOf("apple", "deals", "new", "more"), keys.keywords)
        assertEquals(setOf("tech"), keys.adjacentTopics)
        assertEquals(setOf("https://a.example/1", "https://b.example/2"), keys.contentUrls)
        assertEquals("https://a.example/1", keys.firstContentUrl)
        assertEquals(true, keys.isFirstUrlClean)
    }

    @Test
    fun aBrandSafetyAdShowsOnlyNextToCleanContentItDoesNotExclude() {
        val keys = brandSafetyKeysOf(listOf(item("Robots #Sale", "https://a.example/1", "Tech")))
        assertTrue(keys.allows(ad("adx", "cars")))
        // Exclusions match keywords, tags and topics regardless of case, so robots, sale and TECH
        // each block the ad.
        assertFalse(keys.allows(ad("adx", "robots")))
        assertFalse(keys.allows(ad("full_bleed", "sale")))
        assertFalse(keys.allows(ad("adx", "TECH")))
        // An nsfw neighbour blocks the ad even with no exclusions.
        assertFalse(brandSafetyKeysOf(listOf(item("Robots", "https://a.example/1", nsfw = 1))).allows(ad("adx")))
        // Other ads, and any ad at the top of a list, are not held back.
        assertTrue(keys.allows(ad("vast", "robots")))
        // With no items next to it, an ad is always allowed.
        assertTrue(brandSafetyKeysOf(emptyList()).allows(ad("adx", "robots")))
    }
}
