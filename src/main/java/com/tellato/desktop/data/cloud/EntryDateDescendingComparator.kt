/*
 * Orders logbook entries by entryDate, newest first; the swapped compareValues arguments put null
 * dates last.
 */
package com.tellato.desktop.data.cloud

class EntryDateDescendingComparator : Comparator<HFLogbookEntry> {
    override fun compare(a: HFLogbookEntry, b: HFLogbookEntry): Int = compareValues(b.entryDate, a.entryDate)
}
