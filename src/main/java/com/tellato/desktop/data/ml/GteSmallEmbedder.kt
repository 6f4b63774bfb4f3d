package com.tellato.desktop.data.ml

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * gte-small sentence embedding (L2-normalized, mean pooling) running in
 * process via onnxruntime-java.
 *
 * The model session is loaded lazily on first use. If anything fails (missing
 * resource, onnxruntime native load) [isAvailable] reports false and the
 * embedding calls throw.
 *
 * Throughput design: ONE shared `OrtSession` is fed by many CPU-parallel
 * workers. Each `embedBatch` call tokenizes in parallel, then micro-batches
 * (`subBatch` sequences each, token-length-sorted so padding is minimal) are
 * fanned out across the worker pool, each calling the shared session.
 */
object GteSmallEmbedder {
    const val DIM = 384

    // Lazy one-shot init (double-checked so two racing first calls don't
    // half-initialise the session). `isAvailable()` is derived from it.
    private val initLock = Any()

    // CPU-parallelism pool for tokenize + inference fan-out. Defaults to ~3/4
    // of logical cores (leave headroom); override with -Dhf.embed.threads=N.
    private val threads: Int = System.getProperty("hf.embed.threads")?.toIntOrNull()
        ?: (java.lang.Runtime.getRuntime().availableProcessors() * 3 / 4).coerceIn(2, 12)
    /**
     * With 16 logical cores the default is 16*3/4 = 12. With 2 cores it is 1, raised to 2. A -D
     * override is not clamped.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(threads) { r ->
        Thread(r, "gte-embed").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
    }

    private data class Runtime(val env: OrtEnvironment, val session: OrtSession)
    @Volatile private var runtime: Runtime? = null

    /**
     * On failure runtime stays null, so every call retries the load and any Throwable, including
     * native link errors, yields false.
     */
    fun isAvailable(): Boolean = try { ensure(); true } catch (t: Throwable) { false }

    private fun ensure(): Runtime {
        // Lock-free fast path once initialised; slow path serialises first
        // touch so a racing pair can't create two sessions.
        runtime?.let { return it }
        return synchronized(initLock) {
            // Re-checked under the lock because another thread may have finished init while this
            // one waited.
            runtime ?: run {
                val bytes = GteSmallEmbedder::class.java
                    .getResourceAsStream("/models/gte-small/model_quantized.onnx")
                    ?.use { it.readBytes() }
                    ?: throw IllegalStateException("gte-small model missing from resources")
                val env = OrtEnvironment.getEnvironment()
                // One intra-op thread per run because parallelism comes from the worker pool.
                // Letting each run spawn its own threads would oversubscribe the cores.
                val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(1) }
                val session = env.createSession(bytes, opts)
                Runtime(env, session)
            }.also { runtime = it }
        }
    }

    /** Embed a single text. Throws if the model is unavailable. */
    fun embed(text: String): FloatArray = embedBatch(listOf(text)).first()

    /**
     * Embed [texts] in input-order, tokenizing + running inference in parallel.
     * Sequences are sorted by token length before micro-batching so each
     * micro-batch pads to its own max instead of the global max.
     */
    fun embedBatch(texts: List<String>, subBatch: Int = 8): List<FloatArray> {
        // Empty input returns before ensure(), so it never loads the model.
        if (texts.isEmpty()) return emptyList()
        val rt = ensure()

        // 1. Parallel tokenize.
        val ids = arrayOfNulls<IntArray>(texts.size)
        // Each task writes disjoint slots. get() waits for all of them and rethrows a tokenizer
        // failure.
        texts.indices.chunked(64).map { idx ->
            pool.submit { for (i in idx) ids[i] = BertWordPieceTokenizer.encode(texts[i]) }
        }.forEach { it.get() }

        // 2. Length-sort (sort perm by encoded length), then parallel micro-batches.
        val out = arrayOfNulls<FloatArray>(texts.size)
        val sortedPos = texts.indices.sortedBy { ids[it]!!.size }.chunked(subBatch)
        sortedPos.map { group ->
            pool.submit {
                // group holds original indices; ids are aligned to input order.
                val vecs = runGroup(rt, group.map { ids[it]!! })
                // Results go back to their original index, so the output keeps input order despite
                // the length sort.
                group.forEachIndexed { k, origIdx -> out[origIdx] = vecs[k] }
            }
        }.forEach { it.get() }

        // Every slot is filled because each index is in exactly one group and all groups have
        // completed.
        @Suppress("UNCHECKED_CAST")
        return out.toList() as List<FloatArray>
    }

    /**
     * Streaming variant: splits [texts] into [chunkSize] chunks, embeds each
     * chunk's micro-batches in parallel on the worker pool, and returns one
     * [CompletableFuture] per chunk that completes as soon as that chunk's
     * micro-batches finish. The returned list is in chunk order. Cancelling a
     * chunk's future cancels its pending micro-batches.
     */
    fun embedChunks(
        texts: List<String>,
        chunkSize: Int = 50,
        subBatch: Int = 8,
    ): List<CompletableFuture<List<FloatArray>>> {
        if (texts.isEmpty()) return emptyList()
        val rt = ensure()

        // Parallel tokenize for the whole input up front (cheap, and lets each
        // chunk's micro-batches length-sort across the full chunk).
        val ids = arrayOfNulls<IntArray>(texts.size)
        texts.indices.chunked(64).map { idx ->
            pool.submit { for (i in idx) ids[i] = BertWordPieceTokenizer.encode(texts[i]) }
        }.forEach { it.get() }

        return texts.indices.chunked(chunkSize).map { chunk ->
            val out = arrayOfNulls<FloatArray>(chunk.size)
            // Indices here are local to the chunk. chunk[it] maps them back to positions in ids.
            val groups = chunk.indices.sortedBy { ids[chunk[it]]!!.size }.chunked(subBatch)
            val parts = groups.map { group ->
                CompletableFuture.runAsync({
                    val vecs = runGroup(rt, group.map { ids[chunk[it]]!! })
                    group.forEachIndexed { k, localIdx -> out[localIdx] = vecs[k] }
                }, pool)
            }
            // The chunk future completes exceptionally if any of its micro-batches fails.
            CompletableFuture.allOf(*parts.toTypedArray())
                .thenApply {
                    @Suppress("UNCHECKED_CAST")
                    (out.toList() as List<FloatArray>)
                }
                .also { whole ->
                    whole.whenComplete { _, _ ->
                        if (whole.isCancelled) parts.forEach { it.cancel(false) }
                    }
                }
        }
    }

    /** Run one micro-batch already token-length-sorted by the caller. */
    private fun runGroup(rt: Runtime, idsList: List<IntArray>): List<FloatArray> {
        // Never empty here, since chunked yields only non-empty groups.
        val maxLen = idsList.maxOf { it.size }
        val n = idsList.size
        val inputIds = LongArray(n * maxLen)
        val attnMask = LongArray(n * maxLen)
        // Token type ids stay all zero because every sequence is one segment. Padding keeps id 0
        // and mask 0.
        val typeIds = LongArray(n * maxLen)
        for (r in 0 until n) {
            val ids = idsList[r]
            val base = r * maxLen
            for (c in ids.indices) {
                inputIds[base + c] = ids[c].toLong()
                attnMask[base + c] = 1L
            }
        }

        val shape = longArrayOf(n.toLong(), maxLen.toLong())
        val env = rt.env
        OnnxTensor.createTensor(env, LongBuffer.wrap(inputIds), shape).use { idT ->
            OnnxTensor.createTensor(env, LongBuffer.wrap(attnMask), shape).use { mT ->
                OnnxTensor.createTensor(env, LongBuffer.wrap(typeIds), shape).use { ttT ->
                    val feed = mapOf(
                        "input_ids" to idT,
                        "attention_mask" to mT,
                        "token_type_ids" to ttT,
                    )
                    // The input tensors must stay alive while the output is read.
                    rt.session.run(feed).use { result ->
                        val hidden = result[0] as OnnxTensor
                        val fb = hidden.floatBuffer
                        // The pooled vectors are fresh arrays, so they remain valid after the
                        // result is closed.
                        return (0 until n).map { r ->
                            meanPoolNormalize(fb, r * maxLen * DIM, idsList[r].size)
                        }
                    }
                }
            }
        }
    }

    /** Mean-pool the valid tokens (skipping padding) then L2-normalize. */
    private fun meanPoolNormalize(fb: FloatBuffer, rowBase: Int, validLen: Int): FloatArray {
        val v = FloatArray(DIM)
        // Only the first validLen tokens are summed, so padded positions never enter the mean.
        for (t in 0 until validLen) {
            // The output is laid out [n, maxLen, DIM], so token t of row r starts at (r*maxLen +
            // t)*DIM. With maxLen 10, row 1 token 2 starts at 12*384 = 4608.
            val off = rowBase + t * DIM
            for (d in 0 until DIM) v[d] += fb.get(off + d)
        }
        val inv = 1f / validLen
        var norm = 0.0
        for (d in 0 until DIM) {
            v[d] *= inv
            norm += v[d] * v[d]
        }
        val mag = kotlin.math.sqrt(norm).toFloat()
        // A zero vector is returned unscaled rather than divided by zero.
        if (mag > 0f) {
            val invMag = 1f / mag
            for (d in 0 until DIM) v[d] *= invMag
        }
        return v
    }

    fun toPgVector(v: FloatArray): String =
        v.joinToString(",", prefix = "[", postfix = "]")
}
