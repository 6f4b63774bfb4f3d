package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/** A trouble-shooting answer; every field is optional. */
@Serializable
data class HFTroubleAnswer(
    val answerable: Boolean? = null,
    val symptom: String? = null,
    val symptom_as_manual_states_it: String? = null,
    val causes: List<HFTroubleCause>? = null,
    val cautions: List<String>? = null,
    val gaps: List<String>? = null,
    val unresolved_citations_removed: Int? = null,
    val ungrounded_spec_causes_removed: Int? = null,
    val stripped_specs: List<String>? = null,
    val grounded_on: List<HFGroundedSection>? = null,
    val sections_used: Int? = null,
    val is_flowchart: Boolean? = null,
    val figure_pages: List<HFGroundedSection>? = null,
    val version: Int? = null,
    val mode: String? = null,
    val procedure: HFTroubleProcedure? = null,
    val gap_pages: List<HFGapPage>? = null,
    val error: String? = null,
)
