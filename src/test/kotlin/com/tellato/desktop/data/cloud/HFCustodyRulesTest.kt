/*
 * Checks the HFCustodyRules functions on one fixed instant, with no database: nextAction and
 * isHandoff decide between checking an item in and taking it over, while isStale and statusLine
 * build the label for the holder; contentTypeFor is checked here too.
 */
package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.cloud.HFCustodyAction.IN
import com.tellato.desktop.data.cloud.HFCustodyAction.OUT
import com.tellato.desktop.data.cloud.HFCustodyRules.isHandoff
import com.tellato.desktop.data.cloud.HFCustodyRules.isStale
import com.tellato.desktop.data.cloud.HFCustodyRules.nextAction
import com.tellato.desktop.data.cloud.HFCustodyRules.statusLine
import com.tellato.desktop.ui.equipment.contentTypeFor
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HFCustodyRulesTest {
    private val now = Instant.parse("2026-03-02T20:00:00Z")
    /**
     * An OUT record held by sam in Bay 2 as of now; each case copies it to change the action,
     * actor, place or time.
     */
    private val samHasIt = HFEquipmentCustody("t1", OUT, "sam", "Sam Rivera", "l2", "Bay 2", now.toString())

    @Test
    fun onlyTheHolderChecksInAndAnyoneElseTakesItOver() {
        assertEquals(OUT, nextAction(null, "sam"))
        assertEquals(IN, nextAction(samHasIt, "sam"))
        assertEquals(OUT, nextAction(samHasIt, "jordan"))
        // Once checked in, the next action is OUT again, even for the last holder.
        assertEquals(OUT, nextAction(samHasIt.copy(action = IN), "sam"))
        assertTrue(isHandoff(samHasIt, "jordan"))
        assertFalse(isHandoff(samHasIt, "sam"))
        assertFalse(isHandoff(samHasIt.copy(action = IN), "jordan"))
    }

    @Test
    fun statusLineNamesHolderAndPlaceAndAsksAfter12Hours() {
        val twelveHoursAgo = now.minus(Duration.ofHours(12))
        // Exactly 12 hours old is not stale; one second older is.
        assertFalse(isStale(samHasIt.copy(at = twelveHoursAgo.toString()), now))
        assertTrue(isStale(samHasIt.copy(at = twelveHoursAgo.minusSeconds(1).toString()), now))
        assertEquals("Sam Rivera has it — Bay 2", statusLine(samHasIt, now))
        assertEquals("Sam Rivera has it — on N123", statusLine(samHasIt.copy(planeTailNumber = "N123"), now))
        // A blank actor name reads as Someone, and a stale record adds '(check?)'.
        assertEquals("Someone has it — Bay 2 (check?)", statusLine(samHasIt.copy(actorName = "", at = "2026-03-01T07:00:00Z"), now))
        assertEquals("In Bay 2", statusLine(samHasIt.copy(action = IN), now))
        assertEquals("Available", statusLine(null, now))
        // The extension is matched without regard to case.
        assertEquals("application/pdf", contentTypeFor("Cert.PDF"))
    }
}
