/*
 * Runs a console check of three utilities and prints what each one returns, with no expected
 * values to compare against. First it scores title pairs with HFTitleSimilarity and sorts each
 * score into a bucket. Next it passes sample date strings through HFDateFormat, parsing to ISO and
 * then formatting for display. Last it writes two sample PDFs with HFPdfExport to fixed paths
 * under /tmp. The output and the PDF files have to be checked by eye.
 */
package com.tellato.desktop.tools

import com.tellato.desktop.util.HFDateFormat
import com.tellato.desktop.util.HFPdfExport
import com.tellato.desktop.util.HFTitleSimilarity
import java.io.File

fun main() {
    // Prints title-similarity scores and date conversions, then writes two sample PDFs to /tmp.
    println("=== HFTitleSimilarity ===")
    // The pairs range from close rewordings of the same task to an unrelated last pair, so the
    // scores can be compared across that range.
    val pairs = listOf(
        "Inspect fuel filter" to "Fuel filter inspection",
        "Replace nose gear strut seals" to "Nose Landing Gear — Service",
        "Magneto timing check" to "Magneto Timing",
        "ITT thermocouple replacement" to "Engine Indicating",
        "Annual inspection" to "Time Limits / Inspections",
        "Brake inspection" to "Brake System — Inspection",
        "100-hour inspection" to "Propeller — 100-hour Inspection",
        "Oil change and filter" to "Engine Oil — Servicing",
        "Owner walk-around inspection" to "Magneto Timing",
    )
    for ((a, b) in pairs) {
        val s = HFTitleSimilarity.score(a, b)
        // The buckets are checked from high to low. A score at or above MATCH_THRESHOLD
        // auto-links, a score at or above 0.25 is suggested, and anything lower is dropped. For
        // example, 0.30 is "suggested" when MATCH_THRESHOLD is above 0.30.
        val verdict = when {
            s >= HFTitleSimilarity.MATCH_THRESHOLD -> "auto-link ✓"
            s >= 0.25 -> "suggested"
            else -> "drop"
        }
        // %.3f rounds the score to three decimals, so 0.8567 prints as 0.857. The decimal
        // separator follows the default locale.
        println("  %.3f  [%s]  '%s' ↔ '%s'".format(s, verdict, a, b))
    }

    println()
    println("=== HFDateFormat ===")
    // The inputs cover slashed, short-year, dashed, plain ISO and ISO timestamp forms, plus
    // invalid, empty and far-future values.
    val dateInputs = listOf(
        "05/27/2026", "5/27/2026", "5/27/26", "5-27-2026", "2026-05-27",
        "2026-05-27T18:30:00Z", "garbage", "", "12/15/2099", "05/27/49",
    )
    for (raw in dateInputs) {
        val iso = HFDateFormat.parseUserDateToIso(raw)
        // isoToUS gets whatever parseUserDateToIso returned, including its result for unparseable
        // input. This line therefore also shows how the display side handles that result.
        val display = HFDateFormat.isoToUS(iso)
        println("  in='$raw' -> iso='$iso' -> display='$display'")
    }
    // isoToUSOr is tried with both null and blank input, each time with a fallback label.
    println("  isoToUSOr null -> '${HFDateFormat.isoToUSOr(null, "Not set")}'")
    println("  isoToUSOr blank -> '${HFDateFormat.isoToUSOr("", "Not set")}'")

    println()
    println("=== HFPdfExport ===")
    val rows = listOf(
        HFPdfExport.Row(
            title = "Replace nose gear strut seals",
            detail = "Strut serviced per AMM 32-30-01. New seal kit P/N 525-13002-11 installed. Static extension measured 4.27 in (in spec).",
            statusLabel = "Done",
        ),
        HFPdfExport.Row(
            title = "Engine fuel filter replacement",
            detail = "Primary filter replaced per 100-hr. Pre-flowed with Jet A before install. No debris found in old element.",
            statusLabel = "Done",
        ),
        HFPdfExport.Row(
            title = "Annual inspection — airframe section",
            detail = "Pulled inspection plates 1A-32 left + right. Took photos of stringer 14 corrosion. Recommend cleanup + alodine.",
            statusLabel = "In Progress",
        ),
        HFPdfExport.Row(
            title = "Aileron rigging adjustment",
            detail = "Cable tension low on RH side. Pulled rigging pins, adjusting per AMM 27-10. Need second tech for travel verification.",
            statusLabel = "In Progress",
        ),
        HFPdfExport.Row(
            title = "Pitot-static system biennial inspection",
            detail = "Static port leak test per FAR 91.411. Pitot heat ohm check 8.2 Ω each. Logbook entry signed by Jordan K, IA 1234567.",
            statusLabel = "Done",
        ),
    )
    val outFile = File("/tmp/hf_verify_export.pdf")
    HFPdfExport.writePdf(
        destinationFile = outFile,
        businessName = "Demo Air Works, LLC",
        documentLabel = "Work Logs",
        planeTailNumber = "N505PG",
        planeDisplayName = "Pilatus PC-12 NG",
        rows = rows,
    )
    // File.length returns 0 if the file does not exist, so a 0 here means nothing was written.
    println("  wrote ${outFile.absolutePath} (${outFile.length()} bytes)")

    // Also exercise the long-org-name auto-fit path
    val longOut = File("/tmp/hf_verify_export_longname.pdf")
    // Only two rows are used, so this output mainly shows how the header fits the long business
    // name.
    HFPdfExport.writePdf(
        destinationFile = longOut,
        businessName = "Open Sky Aviation Maintenance Services International Inc.",
        documentLabel = "Squawk List",
        planeTailNumber = "N890HF",
        planeDisplayName = "King Air B200",
        rows = listOf(
            HFPdfExport.Row(
                title = "Brake pedal travel exceeds spec on right",
                detail = "Right pedal sinks 1/4 in past LH at full press. Suspect master cylinder. Has photo attached.",
                statusLabel = "Open",
            ),
            HFPdfExport.Row(
                title = "Cabin heat valve doesn't fully close",
                detail = "Even at COLD selection there's warm air at the floor outlets.",
                statusLabel = "Open",
            ),
        ),
    )
    println("  wrote ${longOut.absolutePath} (${longOut.length()} bytes) — long-name auto-fit case")

    println()
    // Nothing in main catches exceptions, so this line is reached only if every earlier call
    // returned normally.
    println("All verifies done.")
}
