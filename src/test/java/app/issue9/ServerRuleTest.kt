/*
 * One Robolectric test feeds JSON text to ServerRule.update and checks the parsed rules' keys,
 * parts and values. It then checks that a later update replaces all earlier rules, and that text
 * that is not JSON leaves an empty rule list.
 */
package app.issue9

import app.rules.ServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerRuleTest {
    @Test
    fun rulesJsonGivesOneRulePerEntryWithPartsAndTheLastLoadWins() {
        // Four entries: banner and blank are objects with "k", nokey has no "k", and flag is a
        // boolean. Only two rules result.
        ServerRule.update("""{"banner": {"k": "button,,image", "v": "Buy"}, "nokey": {"v": "x"}, "flag": true, "blank": {"k": "text", "v": ""}}""")
        val rules = ServerRule.allRules!!.filterNotNull().associateBy { it.getKey() }
        // An entry needs its parts ("k"); one that is not an object is no rule.
        assertEquals(setOf("banner", "blank"), ServerRule.keys)
        // "button,,image" splits on commas and keeps the empty middle part, giving three parts.
        assertEquals(listOf("button", "", "image"), rules.getValue("banner").getParts())
        assertEquals("Buy", rules.getValue("banner").getValue())
        assertEquals("", rules.getValue("blank").getValue())
        // The parts handed out are a copy.
        (rules.getValue("banner").getParts() as MutableList).clear()
        assertEquals(3, rules.getValue("banner").getParts()!!.size)

        ServerRule.update("""{"other": {"k": "a", "v": "b"}}""")
        assertEquals(setOf("other"), ServerRule.keys)
        ServerRule.update("not json")
        assertTrue(ServerRule.allRules!!.isEmpty())
    }
}
