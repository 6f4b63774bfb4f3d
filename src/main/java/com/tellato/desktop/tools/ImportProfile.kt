package com.tellato.desktop.tools

import com.tellato.desktop.data.ml.GteSmallEmbedder

/**
 * Client-embedding throughput.
 * Embeds a batch of AMM-section-sized texts with GteSmallEmbedder, reports
 * rows/sec and projects the time for a full AMM (98,765 rows).
 */
fun main() {
    // AMM-section-like text, capped at 1800 chars.
    fun sample(i: Int): String {
        val fields = arrayOf(
            "EMERGENCY EXIT DOOR SEAL - REMOVAL/INSTALLATION $i",
            "12-A-52-20-01-00A-920A-A",
            "Avanti II AMM.pdf",
            ("Remove the emergency exit door from the aircraft and remove the emergency-exit-door " +
                    "panel. Examine the seal joint for cracks, separation and compression set. Discard " +
                    "the seal if damaged. Clean the groove and apply adhesive per the applicable " +
                    "specification before installing the new seal. ").repeat(4),
        )
        return fields.joinToString("\n").take(1800)
    }

    val batchSize = 16
    // Texts differ only by the index in the title line.
    val texts = (1..200).map(::sample)

    // Warm up the embedder before timing.
    GteSmallEmbedder.embed("warmup")

    val t0 = System.nanoTime()
    val vecs = GteSmallEmbedder.embedBatch(texts, batchSize)
    // Nanoseconds divided by 1e6 give fractional milliseconds as a Double.
    val elapsedMs = (System.nanoTime() - t0) / 1e6

    // Counts the vectors returned rather than the texts submitted.
    val rows = vecs.size
    val rowsPerSec = rows * 1000.0 / elapsedMs
    println("  client embedding")
    println("    rows            : $rows")
    println("    elapsed         : ${"%.0f".format(elapsedMs)} ms")
    println("    throughput      : ${"%.1f".format(rowsPerSec)} rows/sec")
    println("    => 98,765-row AMM would take ${"%.1f".format(98765 / rowsPerSec / 60.0)} min in the embedder alone")
}
