/*
 * Compares updatedAt as text in reverse order; a null becomes empty, so undated tasks sort last.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFTask

// Task recency sort, newest first.

internal class TaskUpdatedAtDescComparator : Comparator<HFTask> {
    override fun compare(a: HFTask, b: HFTask) =
        compareValues(b.updatedAt.orEmpty(), a.updatedAt.orEmpty())
}
