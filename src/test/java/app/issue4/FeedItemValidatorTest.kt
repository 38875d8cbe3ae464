/*
 * Checks `FeedItemValidator.isValid` on items parsed from JSON. Items are given in pairs, one
 * invalid and one valid, showing what each type needs in order to be shown. The group test checks
 * that a group needs children, that all of them must be valid, and that no group may sit inside
 * another.
 */
package app.issue4

import flipboard.json.JsonMapper
import flipboard.model.FeedItem
import flipboard.service.FeedItemValidator.isValid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedItemValidatorTest {
    private fun valid(json: String) = isValid(JsonMapper.fromJson(json, FeedItem::class.java))

    /**
     * A post with a title; it is valid and is reused as a valid child and reference.
     */
    private val post = """{"id":"p","type":"post","title":"T"}"""

    @Test
    fun itemsNeedWhatTheyShow() {
        // In order: a post needs a title, and a status needs text, since an empty `urls` is not
        // enough. A section cover needs a section, and a native ad needs its `refersTo` item to be
        // valid itself.
        assertEquals(listOf(false, true, false, true, false, true, false, true), listOf(
                """{"id":"p","type":"post"}""", post,
                """{"id":"s","type":"status","urls":[]}""", """{"id":"s","type":"status","text":"Hi"}""",
                """{"id":"c","type":"sectionCover"}""", """{"id":"c","type":"sectionCover","section":{"remoteid":"topic/x"}}""",
                """{"id":"n","type":"native-ad","refersTo":{"id":"p","type":"post"}}""", """{"id":"n","type":"native-ad","refersTo":$post}"""
        ).map(::valid))
    }

    @Test
    fun groupsNeedValidChildrenAndNoGroupInside() {
        // Builds the JSON of a group whose items are the given children, joined with commas.
        fun group(vararg children: String) = """{"id":"g","type":"group","items":[${children.joinToString(",")}]}"""
        // In order: an empty group is invalid and two titled posts are valid. One untitled child,
        // a nested group or a null child each makes the group invalid.
        assertEquals(listOf(false, true, false, false, false), listOf(
                group(), group(post, post), group(post, """{"id":"e","type":"post"}"""), group(post, group(post)), group(post, "null")
        ).map(::valid))
    }
}
