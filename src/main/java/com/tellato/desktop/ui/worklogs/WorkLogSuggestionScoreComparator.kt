/*
 * Orders pairs by their Double score, highest first, by comparing b to a.
 */
package com.tellato.desktop.ui.worklogs

class WorkLogSuggestionScoreComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(
        a: Pair<T, Double>,
        b: Pair<T, Double>
    ): Int = b.second.compareTo(a.second)
}
