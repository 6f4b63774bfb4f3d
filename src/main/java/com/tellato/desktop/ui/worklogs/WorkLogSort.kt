/*
 * Sort orders for the Work Logs list, each with its label.
 */
package com.tellato.desktop.ui.worklogs

internal enum class WorkLogSort(val label: String) {
    NEWEST("Newest first"),
    OLDEST("Oldest first"),
    MOST_HOURS("Most hours"),
    TAIL_AZ("Tail A→Z");
}
