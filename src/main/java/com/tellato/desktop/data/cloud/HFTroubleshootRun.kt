/*
 * Holds one saved troubleshoot run and derives its status from the stored fields. Every derived
 * value is recomputed from causes, mode, procedure and closedAt on each read, so none can drift
 * from the data.
 */
package com.tellato.desktop.data.cloud

/** One saved troubleshoot run for a symptom, with its ranked causes. */
data class HFTroubleshootRun(
    val id: String,
    val planeId: String? = null,
    val squawkId: String? = null,
    val symptom: String = "",
    val manualSymptom: String? = null,
    val causes: List<HFTroubleCause> = emptyList(),
    val cautions: List<String> = emptyList(),
    val gaps: List<String> = emptyList(),
    val groundedOn: List<HFGroundedSection> = emptyList(),
    val foundCause: Int? = null,
    val closedAt: String? = null,
    val closedReason: String? = null,
    val startedAt: String? = null,
    val startedByName: String? = null,
    val mode: String? = null,
    val procedure: HFTroubleProcedure = HFTroubleProcedure(),
    val answers: Map<String, HFStepAnswer> = emptyMap(),
) {
    /**
     * Both checks must pass, so a run whose mode is "procedure" but has no steps is not treated as
     * a procedure.
     */
    val isProcedure: Boolean get() = mode == "procedure" && procedure.steps.isNotEmpty()

    /**
     * A blank closedAt such as "  " counts as open, the same as null.
     */
    val isClosed: Boolean get() = !closedAt.isNullOrBlank()

    val ruledOut: Int get() = causes.count { it.state == HFCauseOutcome.RULED_OUT }

    /**
     * If several causes are confirmed, only the first in list order is returned.
     */
    val confirmed: HFTroubleCause? get() = causes.firstOrNull { it.state == HFCauseOutcome.CONFIRMED }

    /** Lists the ruled-out causes and, if any cause was confirmed, the one found; null when nothing was ruled out. */
    val eliminationSummary: String?
        get() {
            val out = causes.filter { it.state == HFCauseOutcome.RULED_OUT }.map { it.cause }
            // A confirmed cause with no ruled-out causes still yields null.
            if (out.isEmpty()) return null
            val hit = confirmed
            // Example: ruled out "A" and "B" with "C" confirmed gives "Ruled out: A; B. Found: C."
            return if (hit != null) {
                "Ruled out: " + out.joinToString("; ") + ". Found: " + hit.cause + "."
            } else {
                "Ruled out: " + out.joinToString("; ") + "."
            }
        }
}
