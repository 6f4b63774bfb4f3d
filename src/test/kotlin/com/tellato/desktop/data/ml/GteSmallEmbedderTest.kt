/*
 * Checks BertWordPieceTokenizer and GteSmallEmbedder on the model available to the test run.
 * Encoding ignores case and accents, turns the empty string into just 101 and 102, and caps output
 * at 512 ids. Embeddings are DIM floats of length one, whose dot products rank related phrases
 * closer.
 */
package com.tellato.desktop.data.ml

import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The tokenizer and the embedder, on the model that the build unpacks. */
class GteSmallEmbedderTest {
    @Test
    fun encodesUncasedWordPiecesBetweenClsAndSepUpTo512Ids() {
        assertContentEquals(intArrayOf(101, 102), BertWordPieceTokenizer.encode(""))
        assertContentEquals(BertWordPieceTokenizer.encode("pump"), BertWordPieceTokenizer.encode("Pump"))
        assertContentEquals(BertWordPieceTokenizer.encode("cafe p / n"), BertWordPieceTokenizer.encode("Café P/N"))
        // 5000 repeated words are cut to exactly 512 ids.
        assertEquals(512, BertWordPieceTokenizer.encode("hydraulic ".repeat(5000)).size)
    }

    @Test
    fun embedsUnitVectorsWithRelatedPhrasesNearer() {
        val v = GteSmallEmbedder.embed("hydraulic pump leak")
        assertEquals(GteSmallEmbedder.DIM, v.size)
        // A Euclidean norm of one means the dot products below equal cosine similarities.
        assertEquals(1.0, sqrt(v.sumOf { it.toDouble() * it }), 1e-4)
        val (leak, failure, seats) = GteSmallEmbedder.embedBatch(listOf("hydraulic pump leak", "hydraulic pump failure", "cabin seat upholstery"))
        // Sums in double to keep float rounding out of the comparison.
        val dot = { a: FloatArray, b: FloatArray -> a.indices.sumOf { a[it].toDouble() * b[it] } }
        assertTrue(dot(leak, failure) > dot(leak, seats))
    }
}
