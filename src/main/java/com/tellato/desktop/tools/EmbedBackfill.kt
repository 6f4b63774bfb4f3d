package com.tellato.desktop.tools

import com.tellato.desktop.data.ml.GteSmallEmbedder
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Embed every manual reference that has no embedding yet, and write the vectors
 * back. The service-role key is read from the SUPABASE_SERVICE_ROLE_KEY environment
 * variable; pass `--limit N` to cap how many rows one run writes.
 *
 * It is safe to stop and re-run: it only ever reads rows whose embedding IS NULL.
 */

// The Supabase project: SUPABASE_URL, as the app reads it.
private val PROJECT_URL = System.getenv("SUPABASE_URL") ?: "https://project-ref.example"

private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build()
private val json = Json { ignoreUnknownKeys = true }

// Rows fetched per round trip.
private const val PAGE = 200

fun main(args: Array<String>) {
    val key = System.getenv("SUPABASE_SERVICE_ROLE_KEY")
    if (key.isNullOrBlank()) {
        System.err.println("SUPABASE_SERVICE_ROLE_KEY is not set. Refusing to run.")
        return
    }
    // A missing or non-numeric value after --limit leaves the run uncapped. A cap of 0 or less
    // means the loop never runs.
    val limit = args.indexOf("--limit").let { if (it >= 0) args.getOrNull(it + 1)?.toIntOrNull() else null }

    // Check the model loads before anything touches the remote.
    if (!GteSmallEmbedder.isAvailable()) {
        System.err.println("gte-small model failed to load — nothing written.")
        return
    }

    val remaining = countRemaining(key)
    println("rows with no embedding: $remaining" + (if (limit != null) "  (this run capped at $limit)" else ""))
    if (remaining == 0) return

    var written = 0
    var scanned = 0
    val started = System.currentTimeMillis()

    // Pages go on from the last id seen, ordered by id: rows skipped here (blank text, or a
    // write that failed) stay null for the next run and are not fetched again in this one.
    var after: String? = null
    while (limit == null || written < limit) {
        // Shrinks the last page to fit the cap. For example, with limit 450 and 400 written, it
        // asks for 50 rows.
        val want = if (limit != null) minOf(PAGE, limit - written) else PAGE
        val rows = fetchPage(key, want, after)
        // A failed fetch also returns an empty list, so it ends the run the same way as a drained
        // backlog.
        if (rows.isEmpty()) break
        after = rows.last().id

        // Rows with no text to embed are skipped.
        val embeddable = rows.filter { it.embedText().isNotBlank() }
        // Counts rows skipped for blank text too, so scanned can exceed written.
        scanned += rows.size

        if (embeddable.isNotEmpty()) {
            // Each vector is matched to its row by index, so embedBatch must return vectors in
            // input order.
            val vectors = GteSmallEmbedder.embedBatch(embeddable.map { it.embedText() })
            val payload = buildJsonArray {
                embeddable.forEachIndexed { i, row ->
                    add(buildJsonObject {
                        put("id", JsonPrimitive(row.id))
                        put("embedding", JsonPrimitive(GteSmallEmbedder.toPgVector(vectors[i])))
                    })
                }
            }
            written += pushBatch(key, payload)
        }

        val elapsed = (System.currentTimeMillis() - started) / 1000.0
        // The guard avoids dividing by zero when the first page finishes within the same
        // millisecond.
        val rate = if (elapsed > 0) written / elapsed else 0.0
        println("  wrote $written / $remaining   (${"%.1f".format(rate)} rows/sec)")

        // Nothing embeddable and a short page means the backlog is done.
        if (embeddable.isEmpty() && rows.size < want) break
    }

    println("done: wrote $written embeddings (scanned $scanned rows)")
    // Counted again so rows skipped or failed in this run show up.
    println("still missing: ${countRemaining(key)}")
}

/** How many rows still have a null embedding. Asks for a count, fetches no rows. */
private fun countRemaining(key: String): Int {
    val req = HttpRequest.newBuilder(
        URI.create("$PROJECT_URL/rest/v1/hf_manual_references?select=id&embedding=is.null&limit=1")
    )
        .header("apikey", key)
        .header("Authorization", "Bearer $key")
        .header("Prefer", "count=exact")
        .header("Range-Unit", "items")
        .header("Range", "0-0")   // content-range header carries the total
        .GET()
        .build()
    val res = http.send(req, HttpResponse.BodyHandlers.ofString())
    // content-range looks like "0-0/N". Pull the number after the slash.
    val cr = res.headers().firstValue("content-range").orElse("")
    // With no content-range header this yields 0, and main then exits before embedding anything.
    return cr.substringAfter('/').toIntOrNull() ?: 0
}

/** Fetch up to [size] rows that lack an embedding, ordered by id, after the id [after]. */
private fun fetchPage(key: String, size: Int, after: String?): List<RefRow> {
    val url = "$PROJECT_URL/rest/v1/hf_manual_references" +
        "?select=id,title,reference_code,source_manual_name,body_text" +
        "&embedding=is.null&order=id&limit=$size" +
        (after?.let { "&id=gt." + URLEncoder.encode(it, Charsets.UTF_8) } ?: "")
    val req = HttpRequest.newBuilder(URI.create(url))
        .header("apikey", key)
        .header("Authorization", "Bearer $key")
        .GET()
        .build()
    val res = http.send(req, HttpResponse.BodyHandlers.ofString())
    if (res.statusCode() !in 200..299) {
        System.err.println("fetch failed ${res.statusCode()}: ${res.body().take(200)}")
        return emptyList()
    }
    // Extra columns in the response are ignored by the lenient Json instance.
    return json.decodeFromString(ListSerializer(RefRow.serializer()), res.body())
}

private const val TIMED_OUT = -1

/**
 * Push one batch through the set-based RPC.
 *
 * If a batch times out it is split in half and each half is pushed, recursing until
 * something fits. A single row that still times out is skipped.
 */
private fun pushBatch(key: String, rows: JsonArray): Int {
    if (rows.isEmpty()) return 0
    val written = pushOnce(key, rows)
    // TIMED_OUT is -1, which no real updated count can be, so it is never confused with a write.
    if (written != TIMED_OUT) return written
    if (rows.size == 1) {
        System.err.println("  a single row timed out — skipping it; re-run to retry.")
        return 0
    }
    // For example, 200 rows become 100 + 100, and 5 rows become 2 + 3, until each part fits or is
    // a single row.
    val mid = rows.size / 2
    val left = JsonArray(rows.subList(0, mid))
    val right = JsonArray(rows.subList(mid, rows.size))
    return pushBatch(key, left) + pushBatch(key, right)
}

/**
 * One attempt to write a batch: returns the count the RPC reports as updated.
 * Returns [TIMED_OUT] on a statement timeout so the caller can split; any other
 * failure logs and returns 0 without stopping the whole run.
 */
private fun pushOnce(key: String, rows: JsonArray): Int {
    val body = buildJsonObject { put("p_rows", rows) }.toString()
    val req = HttpRequest.newBuilder(
        URI.create("$PROJECT_URL/rest/v1/rpc/hf_set_manual_ref_embeddings")
    )
        .header("apikey", key)
        .header("Authorization", "Bearer $key")
        .header("Content-Type", "application/json")
        .timeout(Duration.ofMinutes(5))
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build()
    val res = http.send(req, HttpResponse.BodyHandlers.ofString())
    if (res.statusCode() !in 200..299) {
        // Postgres error 57014 is a cancelled statement (statement timeout) — the
        // signal to split and retry. Anything else is logged and left unwritten.
        if (res.body().contains("57014")) return TIMED_OUT
        System.err.println("write failed ${res.statusCode()}: ${res.body().take(300)}")
        return 0
    }
    // The RPC body is expected to be a bare integer; anything else counts as 0 written.
    return res.body().trim().toIntOrNull() ?: 0
}
