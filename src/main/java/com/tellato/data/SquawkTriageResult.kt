package com.tellato.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The squawk-triage function's reading of a squawk: its system and ATA chapter, how urgent it is, and the manual sections to start from. */
@Serializable
data class SquawkTriageResult(
    val system: String? = null,
    @SerialName("ata_chapter") val ataChapter: String? = null,
    /** aog, soon or routine. */
    val urgency: String = "routine",
    val references: List<ManualSearchHit> = emptyList(),
)
