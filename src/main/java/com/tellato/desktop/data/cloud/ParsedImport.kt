package com.tellato.desktop.data.cloud

// Result of parsing a single import, either a Due List or Work Logs.
// Caller routes by kind.
data class ParsedImport(
    val kind: Kind,
    val rows: List<ParsedWorkLogRow>,
    val dueItems: List<WorkCardParser.ParsedItem> = emptyList(),
    val unitTimes: Map<String, WorkCardParser.UnitTime> = emptyMap(),
    val summary: String = "",
) {
    /**
     * Only two kinds exist, so a when over kind needs no else branch.
     */
    enum class Kind { DUE_LIST, WORK_LOGS }
}
