package com.tellato.desktop.tools

import com.tellato.desktop.data.ml.GteSmallEmbedder

/**
 * Print only the pgvector literal for the phrase given as arguments.
 */
fun main(args: Array<String>) {
    // Arguments are rejoined with single spaces, so the phrase may be passed unquoted.
    val phrase = args.joinToString(" ").trim()
    // Fails with IllegalArgumentException rather than embedding an empty phrase.
    require(phrase.isNotEmpty()) { "pass a phrase: -Pq=\"...\"" }
    println(GteSmallEmbedder.toPgVector(GteSmallEmbedder.embed(phrase)))
}
