package com.tellato.desktop.data.cloud

/**
 * Pure logic for importing a parsed vendor due-list ([DueListData]) into the app's
 * [Schedule] + [MaintenanceTask] tasks.
 *
 * Import is keyed by (task title x component), see [keyOf].
 */
object DueListImporter {

    /** Prefix marking the notes of imported tasks. */
    const val MARKER = "Imported from due list: "

    /** One due-list item resolved and ready for insertion. */
    data class Draft(
        val title: String,
        val component: String,
        val months: Int?,
        val hours: Double?,
        val cycles: Int?,
        val lastOn: String?,
        val lastHours: Double?,
        val lastCycles: Int?,
        val dueOn: String?,
        val importedNotes: String,
        val overdueOnList: Boolean,
        // Classification; kind defaults to "other".
        val days: Int? = null,
        val kind: String = "other",
        val taskCode: String? = null,
        val ataChapter: String? = null,
        val adNumber: String? = null,
        val sbNumber: String? = null,
        val vendorCategory: String? = null,
        val ammRefs: List<String> = emptyList(),
        val partNumber: String? = null,
        val serialNumber: String? = null,
        // Import identity: normalized match key and disambiguator.
        val importKey: String = "",
        val disambiguator: String = "",
    )

    /** Match key for idempotency: "title|component", title whitespace-folded, both trimmed and lower-cased. */
    fun keyOf(title: String, component: String): String =
        title.replace(Regex("\\s+"), " ").trim().lowercase() + "|" + component.trim().lowercase()
}
