package com.tellato.desktop.data.model

import com.tellato.core.HFInvoiceJobs
import com.tellato.core.model.HFPartUsage
import com.tellato.desktop.util.HFNum

/**
 * Pure logic for grouping invoice draft lines by the job (squawk) they're
 * for, and for computing only-what-isn't-billed-yet labour lines — so one
 * job's work-order lines, labour time and parts sit together instead of one
 * flat undifferentiated pile. Callers pass in lookups (work title, part cost)
 * and append the resulting lines.
 */
object HFInvoiceJobDraft {

    private val JOB_TYPES = setOf("squawk", "work_log", "sched_maint")
    private val UUID = Regex("^[0-9a-f-]{36}$")

    /**
     * Job key for a source record, or null when [sourceType] isn't a job type
     * or [id] isn't a usable (lowercase, trimmed) uuid.
     */
    fun key(sourceType: String, id: String?): String? {
        if (sourceType !in JOB_TYPES) return null
        // Trimming and lowercasing happen before the pattern check, so uppercase or padded ids
        // still match.
        val lid = id?.trim()?.lowercase() ?: return null
        if (!UUID.matches(lid)) return null
        return HFInvoiceJobs.key(sourceType, lid)
    }

    /** Lowercased work log id → its lowercased paired squawk id; pairs without a work log are skipped. */
    fun squawkByPairedLog(pairs: List<Pair<String, String?>>): Map<String, String> =
        pairs.mapNotNull { (sq, log) -> log?.let { it.lowercase() to sq.lowercase() } }.toMap()

    /**
     * Job key for a record owned by a squawk or a work log — a work log rolls
     * up into its paired squawk's key, and uses its own key if it's unpaired.
     */
    fun keyForWork(squawkId: String?, workLogId: String?, squawkByPairedLog: Map<String, String>): String? {
        // A valid squawk id takes precedence over any work log.
        key("squawk", squawkId)?.let { return it }
        if (workLogId != null) {
            val wl = workLogId.lowercase()
            // If the paired squawk id isn't a valid uuid, the work log falls back to its own key.
            squawkByPairedLog[wl]?.let { key("squawk", it)?.let { k -> return k } }
            return key("work_log", wl)
        }
        return null
    }

    /**
     * Labour not yet billed, one line per job the minutes were logged
     * against ([entries], each a `jobKey` — null for nothing to bill to),
     * minus what [billedDocs] already bill as labour against the same job.
     * Jobs with nothing left to bill get no line.
     *
     * Falls back to a single summed "Labour" line when a billed labour line
     * with quantity has neither a `jobKey` nor a position (it can't be
     * attributed to a job), or when the per-job lines would add up to more
     * than the total still unbilled.
     *
     * Returns an empty list when no minutes were logged, and null when
     * [billedDocs] is null (the billed history couldn't be read).
     */
    fun labourLines(
        entries: List<Pair<String?, Int>>,
        billedDocs: List<List<HFInvoiceLine>>?,
        jobKeysOnInvoice: Set<String>,
        titleFor: (String) -> String?,
        rateText: String,
    ): List<HFInvoiceDraftLine>? {
        val totalMinutes = entries.sumOf { it.second }
        // This check runs before the billedDocs check, so no minutes gives an empty list even when
        // the history is unreadable.
        if (totalMinutes <= 0) return emptyList()
        if (billedDocs == null) return null
        val billedLabour = billedDocs.flatten().filter { it.sourceType == "labor" }
        // For example, 150 minutes with 1.5 h already billed leaves 2.5 - 1.5 = 1.0 h. This can go
        // negative, and labourSummed then yields no line.
        val unbilledTotal = round2(totalMinutes / 60.0 - billedLabour.sumOf { it.quantity })

        // A billed labour line with neither jobKey nor position can't be charged against any one
        // job, so only the overall remainder is reliable.
        if (billedLabour.any { it.jobKey == null && it.position == null && it.quantity > 0 }) {
            return labourSummed(unbilledTotal, rateText)
        }

        // groupBy keeps a null key, so billed lines without a jobKey but with a position reduce
        // the "General labour" bucket.
        val billedByKey = billedLabour.groupBy { it.jobKey }.mapValues { (_, ls) -> ls.sumOf { it.quantity } }
        val minutesByKey = LinkedHashMap<String?, Int>()
        // Duplicate keys are summed, and the map keeps the order in which each key first appears.
        for ((k, m) in entries) minutesByKey[k] = (minutesByKey[k] ?: 0) + m

        val split = minutesByKey.mapNotNull { (k, minutes) ->
            val hours = round2(minutes / 60.0 - (billedByKey[k] ?: 0.0))
            if (hours <= 0) return@mapNotNull null
            val description = when (k) {
                null -> "General labour"
                in jobKeysOnInvoice -> "Labour"
                else -> titleFor(k)?.ifBlank { null }?.let { "Labour — $it" } ?: "Labour"
            }
            HFInvoiceDraftLine("labor", null, description, qty = HFNum.fieldHours(hours), rate = rateText, jobKey = k)
        }

        val splitHours = split.sumOf { HFNum.parseQty(it.qty) ?: 0.0 }
        // Per-job hours are rounded one by one, so their sum can drift above the rounded total.
        // The 0.005 margin is half a hundredth. Parsing the displayed qty compares what the
        // invoice will actually show.
        return if (splitHours > unbilledTotal + 0.005) {
            labourSummed(unbilledTotal, rateText)
        } else {
            split
        }
    }

    private fun labourSummed(unbilledTotal: Double, rateText: String): List<HFInvoiceDraftLine> =
        if (unbilledTotal <= 0) emptyList()
        else listOf(
            HFInvoiceDraftLine(
                "labor", null, "Labour", qty = HFNum.fieldHours(unbilledTotal), rate = rateText, jobKey = null,
            )
        )

    /** Parts not yet billed, oldest first, each a line for its own job. */
    fun partLines(
        usages: List<HFPartUsage>,
        billedSourceIds: Set<String>,
        costs: Map<String, HFPartCost>,
        markupPct: Double,
        squawkByPairedLog: Map<String, String>,
    ): List<HFInvoiceDraftLine> = usages
        .filter { it.id !in billedSourceIds }
        .sortedBy { it.usedAt ?: "" }
        .map { u ->
            val cost = u.partLocationId?.let { costs[it] }
            // A sell price wins over cost plus markup. For example, 1000 cents at 15% gives 1150.
            // With neither, the rate stays empty.
            val rate = cost?.sellPriceCents?.let { HFNum.field(it) }
                ?: cost?.unitCostCents?.let { HFNum.field(Math.round(it * (1 + markupPct / 100.0))) }
                ?: ""
            HFInvoiceDraftLine(
                sourceType = "part",
                sourceId = u.id,
                description = u.partName.trim().ifBlank { "Part" },
                qty = u.quantity.toString(),
                rate = rate,
                partNumber = u.partNumber.trim().ifEmpty { null }?.take(80),
                jobKey = keyForWork(u.squawkId, u.workLogId, squawkByPairedLog),
            )
        }

    /** Placeholder line for when the parts used on a job couldn't be read. */
    fun partsUnreadableLine(): HFInvoiceDraftLine = HFInvoiceDraftLine(
        sourceType = "part",
        sourceId = null,
        description = "Couldn't read the parts used on this job — add them by hand and delete this line",
        qty = "0",
        rate = "",
    )

    /**
     * Final order of the lines: leading lines (not tied to any one job)
     * first, then work order / labour / parts per job, then whatever had no
     * job to attach to — untagged labour, then untagged work order, untagged
     * parts.
     */
    fun order(
        leading: List<HFInvoiceDraftLine>,
        work: List<HFInvoiceDraftLine>,
        labour: List<HFInvoiceDraftLine>,
        parts: List<HFInvoiceDraftLine>,
    ): List<HFInvoiceDraftLine> {
        val jobKeys = LinkedHashSet<String>()
        // Insertion order puts jobs first seen in work first, then labour, then parts.
        for (l in work + labour + parts) l.jobKey?.let { jobKeys.add(it) }
        val out = ArrayList<HFInvoiceDraftLine>(leading)
        for (k in jobKeys) {
            out.addAll(work.filter { it.jobKey == k })
            out.addAll(labour.filter { it.jobKey == k })
            out.addAll(parts.filter { it.jobKey == k })
        }
        out.addAll(labour.filter { it.jobKey == null })
        out.addAll(work.filter { it.jobKey == null })
        out.addAll(parts.filter { it.jobKey == null })
        return out
    }

    /**
     * Rounds to hundredths, with halves going up.
     */
    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0
}
