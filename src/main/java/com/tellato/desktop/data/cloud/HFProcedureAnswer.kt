package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Procedure answer. All fields are optional and default to null.
 */
@Serializable
data class HFProcedureAnswer(
    val task_title: String? = null,
    val steps: List<HFProcedureStep>? = null,
    val tools: List<String>? = null,
    val cautions: List<String>? = null,
    val gaps: List<String>? = null,
    val grounded_on: List<HFGroundedSection>? = null,
    val estimate_minutes: Int? = null,
    val estimate_sample_size: Int? = null,
    val uncited_steps_removed: Int? = null,
    val unresolved_citations_removed: Int? = null,
    val ungrounded_spec_steps_removed: Int? = null,
    val stripped_specs: List<String>? = null,
    val empty_library: Boolean? = null,
    val error: String? = null,
)
