/*
 * Turns a serialized troubleshooting record, whose snake_case property names serve as its
 * serialized keys, into an HFTroubleshootRun model.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so a payload that omits any of them still deserializes:
 * symptom falls back to an empty string and the others to null.
 */
@Serializable
internal data class TroubleRow(
    val id: String,
    val plane_id: String? = null,
    val squawk_id: String? = null,
    val symptom: String = "",
    val manual_symptom: String? = null,
    val causes: List<HFTroubleCause>? = null,
    val cautions: List<String>? = null,
    val gaps: List<String>? = null,
    val grounded_on: List<HFGroundedSection>? = null,
    val found_cause: Int? = null,
    val closed_at: String? = null,
    val closed_reason: String? = null,
    val started_at: String? = null,
    val started_by_name: String? = null,
    val mode: String? = null,
    val procedure: HFTroubleProcedure? = null,
    val answers: Map<String, HFStepAnswer>? = null,
) {
    /**
     * Replaces each null list or map with an empty one and a null procedure with a no-argument
     * HFTroubleProcedure(), so the model never holds null collections; for example causes = null
     * becomes emptyList(), while foundCause, closedAt and the other scalars pass through
     * unchanged, nulls included.
     */
    fun toModel() = HFTroubleshootRun(
        id = id, planeId = plane_id, squawkId = squawk_id, symptom = symptom,
        manualSymptom = manual_symptom, causes = causes ?: emptyList(),
        cautions = cautions ?: emptyList(), gaps = gaps ?: emptyList(),
        groundedOn = grounded_on ?: emptyList(), foundCause = found_cause,
        closedAt = closed_at, closedReason = closed_reason,
        startedAt = started_at, startedByName = started_by_name, mode = mode,
        procedure = procedure ?: HFTroubleProcedure(), answers = answers ?: emptyMap()
    )
}
