package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object DueListImporter {

    /**
     * Only id is required; a row lacking it fails to decode, while any other missing column falls
     * back to its default. Title, component and notes default to an empty string, the rest to
     * null, so absent interval or last-done values read as unset rather than zero.
     */
    @Serializable
    data class ExistingRow(
        val id: String,
        val title: String = "",
        val component: String = "",
        val notes: String = "",
        @SerialName("import_key") val importKey: String? = null,
        @SerialName("imported_notes") val importedNotes: String? = null,
        @SerialName("interval_months") val intervalMonths: Int? = null,
        @SerialName("interval_days") val intervalDays: Int? = null,
        @SerialName("interval_hours") val intervalHours: Double? = null,
        @SerialName("interval_cycles") val intervalCycles: Int? = null,
        @SerialName("last_done_on") val lastDoneOn: String? = null,
        @SerialName("last_done_hours") val lastDoneHours: Double? = null,
        @SerialName("last_done_cycles") val lastDoneCycles: Int? = null,
        @SerialName("due_on") val dueOn: String? = null,
        val kind: String? = null,
        // Task identity and scope columns.
        @SerialName("task_code") val taskCode: String? = null,
        @SerialName("ata_chapter") val ataChapter: String? = null,
        @SerialName("ad_number") val adNumber: String? = null,
        @SerialName("sb_number") val sbNumber: String? = null,
        @SerialName("vendor_category") val vendorCategory: String? = null,
        @SerialName("amm_refs") val ammRefs: List<String>? = null,
        @SerialName("part_number") val partNumber: String? = null,
        @SerialName("serial_number") val serialNumber: String? = null,
    )

}
