package com.tellato.desktop.data.cloud

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Detects which kind of file the worker dropped so it routes correctly:
 *
 *   - AMM / IPC / SRM / Wiring Manual / Tools & Equipment Manual
 *       → reference-manual library
 *   - Work Card / Due List PDFs
 *       → job-scoped documents
 *   - Unknown → reference-manual library
 *
 * Reads at most the first 3 pages of a PDF.
 */
object HFFileTypeDetector {

    enum class Kind(
        val label: String,
        /** True → library of manuals; false → job-scoped document. */
        val routeAsManual: Boolean,
        /** Manual-library kind string, null for non-manual kinds. */
        val manualKind: String?,
    ) {
        AMM   ("AMM",                true,  "amm"),
        IPC   ("IPC",                true,  "ipc"),
        SRM   ("SRM",                true,  "srm"),
        WM    ("Wiring Manual",      true,  "wiring_manual"),
        TE    ("Tools & Equipment",  true,  "tools_equipment"),
        // Work cards + due lists stay job-scoped
        WorkCard("Work Card",        false, null),
        DueList("Due List",          false, null),
        /**
         * An unrecognised file lands in the library with the "amm" manual kind.
         */
        Unknown("Unknown",           true,  "amm"),  // defaults to the manual library
    }

    /**
     * Detection result. [kind] is the primary bucket (used for routing).
     * [detail] holds richer info when the file is inspection-shaped — e.g.
     * "50 hr (10) · annual (2)" for a due list — so the drop-zone preview
     * can surface more than a bare "Due List" badge.
     */
    data class Detection(
        val kind: Kind,
        val detail: String? = null,
        /**
         * Format reported by [WorkCardParser.looksLikeWorkCard]; non-null
         * when [kind] is a work card or due list.
         */
        val workCardFormat: String? = null,
    )

    /**
     * Detect from a list of page-text excerpts (in order).
     *
     * Work cards + due lists are detected by shape via [WorkCardParser].
     * Manual headers fall back to keyword detection.
     */
    fun detect(pageTexts: List<String>): Detection {
        if (pageTexts.isEmpty()) return Detection(Kind.Unknown)

        // 1. Shape-based work-card / due-list detection.
        val cardFormat = WorkCardParser.looksLikeWorkCard(pageTexts)
        /**
         * Shape detection runs before the keyword check, so a work card that mentions "MAINTENANCE
         * MANUAL" still stays job-scoped.
         */
        if (cardFormat != null) {
            val parsed = WorkCardParser.parse(pageTexts)
            val byKind = parsed.items.groupBy { it.inspectionKind }
            // One kind gives "50 hr · 10 items". Several give "50 hr (10) · annual (2)". No parsed
            // items gives null.
            val detail = when {
                byKind.isEmpty() -> null
                byKind.size == 1 -> byKind.entries.first()
                    .let { (k, items) -> "${kindDisplay(k)} · ${items.size} items" }
                else -> byKind.entries.joinToString(" · ") { (k, items) ->
                    "${kindDisplay(k)} (${items.size})"
                }
            }
            // Any format string other than "due_list" counts as a work card.
            val kind = if (cardFormat == "due_list") Kind.DueList else Kind.WorkCard
            return Detection(kind, detail, cardFormat)
        }

        // 2. Keyword fallback for reference manuals.
        val first3 = pageTexts.take(3).joinToString("\n")
            .take(30_000)
            .uppercase()

        /**
         * First match wins, so the generic "MAINTENANCE MANUAL" is checked last. Matching ignores
         * case because the text was uppercased, and only the first 30,000 characters of pages 1–3
         * are searched.
         */
        val kind = when {
            // Manual covers
            first3.hasAny("ILLUSTRATED PARTS CATALOG", "ILLUSTRATED PARTS", "PARTS CATALOG", "IPC MANUAL") -> Kind.IPC
            first3.hasAny("WIRING MANUAL", "WIRING DIAGRAM MANUAL", "WIRING DIAGRAMS", "ELECTRICAL WIRING") -> Kind.WM
            first3.hasAny("STRUCTURAL REPAIR MANUAL") -> Kind.SRM
            first3.hasAny("TOOLS AND EQUIPMENT", "TOOLS & EQUIPMENT", "T&E MANUAL", "SPECIAL TOOLS") -> Kind.TE
            first3.hasAny("AIRCRAFT MAINTENANCE MANUAL", "MAINTENANCE MANUAL", "AMM MANUAL") -> Kind.AMM
            else -> Kind.Unknown
        }
        return Detection(kind)
    }

    /**
     * Only matching is lowercased. The fallback keeps the original case, so "Phase_A" becomes
     * "Phase A".
     */
    private fun kindDisplay(kind: String): String = when (kind.lowercase()) {
        "annual" -> "annual"
        "50hr"   -> "50 hr"
        "100hr"  -> "100 hr"
        "200hr"  -> "200 hr"
        else     -> kind.replace("_", " ")
    }

    fun detect(file: File): Detection {
        if (!file.exists() || !file.isFile) return Detection(Kind.Unknown)
        // Any exception while loading or stripping gives Unknown rather than propagating.
        return runCatching {
            val doc = Loader.loadPDF(file)
            try {
                val stripper = PDFTextStripper()
                val sample = mutableListOf<String>()
                // Pages are 1-based. A zero-page document leaves the sample empty, which gives
                // Unknown.
                val endPage = minOf(3, doc.numberOfPages)
                for (i in 1..endPage) {
                    // Each getText call covers one page, so each list element is one page's text.
                    stripper.startPage = i; stripper.endPage = i
                    sample.add(stripper.getText(doc))
                }
                detect(sample)
            } finally {
                // A failing close must not discard the detection.
                runCatching { doc.close() }
            }
        }.getOrDefault(Detection(Kind.Unknown))
    }

    private fun String.hasAny(vararg needles: String): Boolean =
        needles.any { this.contains(it) }
}
