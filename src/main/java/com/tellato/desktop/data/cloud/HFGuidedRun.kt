package com.tellato.desktop.data.cloud

/**
 * A guided-maintenance run: the procedure steps for a task and the progress
 * made through them, with `startedAt` / `completedAt` timestamps.
 */
data class HFGuidedRun(
    val id: String,
    val workLogId: String? = null,
    val planeId: String? = null,
    val taskTitle: String = "",
    val steps: List<HFProcedureStep> = emptyList(),
    val tools: List<String> = emptyList(),
    val cautions: List<String> = emptyList(),
    val gaps: List<String> = emptyList(),
    val groundedOn: List<HFGroundedSection> = emptyList(),
    val estimateMinutes: Int? = null,
    val estimateSampleSize: Int? = null,
    /** Indices of completed steps. No completedAt yet → in progress. */
    val doneSteps: Set<Int> = emptySet(),
    val startedAt: String? = null,
    val startedByName: String? = null,
    val completedAt: String? = null,
) {
    /**
     * A blank completedAt still counts as in progress.
     */
    val isComplete: Boolean get() = !completedAt.isNullOrBlank()

    /**
     * Indices outside steps are ignored, so stale entries never push progress past 1.0; e.g. 3
     * steps with doneSteps {0, 5} counts 1 done.
     */
    private val doneCount: Int get() = doneSteps.count { it in steps.indices }

    val remaining: Int get() = maxOf(0, steps.size - doneCount)

    /**
     * An empty step list reports 0.0 rather than dividing by zero.
     */
    val progress: Double
        get() = if (steps.isEmpty()) 0.0 else doneCount.toDouble() / steps.size

    val doneSize: Int get() = doneCount

    /** First incomplete step, or null if all done. */
    val currentIndex: Int?
        get() = steps.indices.firstOrNull { it !in doneSteps }
}
