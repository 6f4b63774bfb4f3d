/*
 * Defines the serializable row for inserting one manual reference, plus a factory that fills it
 * from a parsed section and caller-supplied org, manual, plane, inspection and embedding values.
 */
package com.tellato.desktop.data.cloud

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Property names are snake_case, so kotlinx.serialization emits them unchanged as the row's keys;
 * renaming a property changes the serialized key.
 */
@Serializable
data class ManualReferenceInsertRow(
    val id: String,
    val org_id: String,
    val manual_id: String,
    val plane_id: String?,
    val plane_tail_number: String?,
    val title: String?,
    val reference_code: String?,
    val body_text: String?,
    val page_start: Int?,
    val page_end: Int?,
    val source_manual_name: String?,
    val inspection_kind: String?,
    val ata_codes: List<String>,
    val part_numbers: List<String>,
    val system_tags: List<String>,
    val embedding: String?,
) {
    /**
     * The default id is a fresh random UUID on each call, so mapping the same section twice yields
     * two distinct rows unless an id is passed. Each fallback extractor runs only when that list
     * is empty: a non-empty section list is kept as is, never merged with extracted values.
     */
    companion object {
        /**
         * Maps a parsed manual section to an insert row. ATA codes, part
         * numbers and system tags the section lacks are extracted from its
         * body text instead.
         */
        fun from(
            sec: ParsedManualSection,
            orgId: String,
            manualId: String,
            planeId: String?,
            planeTail: String?,
            sourceManualName: String,
            inspectionKind: String?,
            embedding: String?,
            id: String = UUID.randomUUID().toString(),
        ) = ManualReferenceInsertRow(
            id = id,
            org_id = orgId,
            manual_id = manualId,
            plane_id = planeId,
            plane_tail_number = planeTail,
            title = sec.title,
            reference_code = sec.referenceCode,
            body_text = sec.bodyText,
            page_start = sec.pageStart,
            page_end = sec.pageEnd,
            source_manual_name = sourceManualName,
            inspection_kind = inspectionKind,
            ata_codes = sec.ataCodes.ifEmpty { ATACodeExtractor.codes(sec.bodyText) },
            part_numbers = sec.partNumbers.ifEmpty { PartNumberExtractor.codes(sec.bodyText) },
            system_tags = sec.systemTags.ifEmpty { SystemTagExtractor.tags(sec.bodyText) },
            embedding = embedding,
        )
    }
}
