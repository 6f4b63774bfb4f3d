package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Wire-shape mirror of a guided run row; keeps the serialized column names
 * out of [HFGuidedRun].
 */
@Serializable
internal data class GuidedRunRow(
    val id: String,
    val work_log_id: String? = null,
    val plane_id: String? = null,
    val task_title: String = "",
    val steps: List<HFProcedureStep>? = null,
    val tools: List<String>? = null,
    val cautions: List<String>? = null,
    val gaps: List<String>? = null,
    val grounded_on: List<HFGroundedSection>? = null,
    val estimate_minutes: Int? = null,
    val estimate_sample_size: Int? = null,
    val done_steps: List<Int>? = null,
    val started_at: String? = null,
    val started_by_name: String? = null,
    val completed_at: String? = null,
    val abandoned_at: String? = null,
) {
    /** Model-side conversion. Missing list columns become empty lists. */
    fun toModel(): HFGuidedRun = HFGuidedRun(
        id = id,
        workLogId = work_log_id,
        planeId = plane_id,
        taskTitle = task_title,
        steps = steps ?: emptyList(),
        tools = tools ?: emptyList(),
        cautions = cautions ?: emptyList(),
        gaps = gaps ?: emptyList(),
        groundedOn = grounded_on ?: emptyList(),
        estimateMinutes = estimate_minutes,
        estimateSampleSize = estimate_sample_size,
        doneSteps = (done_steps ?: emptyList()).toSet(),
        startedAt = started_at,
        startedByName = started_by_name,
        completedAt = completed_at,
    )

    /** A run is live until it has been abandoned. */
    val isLive: Boolean get() = abandoned_at.isNullOrBlank()
}
