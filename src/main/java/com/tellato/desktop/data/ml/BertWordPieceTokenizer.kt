package com.tellato.desktop.data.ml

import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * BERT uncased WordPiece tokenizer for [GteSmallEmbedder]: cleans, lower-cases and strips accents,
 * splits on whitespace and punctuation, then splits each word greedily into the longest vocabulary
 * pieces (`##` marks a continuation, a word with no split is `[UNK]`). The vocabulary is the
 * `model.vocab` of the tokenizer JSON beside the model, loaded once.
 */
object BertWordPieceTokenizer {
    /** The model's position limit, [CLS] and [SEP] included. */
    private const val MAX_IDS = 512
    private const val MAX_WORD_CHARS = 100

    private val vocab: Map<String, Int> by lazy {
        val text = BertWordPieceTokenizer::class.java.getResourceAsStream("/models/gte-small/tokenizer.json")
            ?.use { it.readBytes().decodeToString() }
            ?: throw IllegalStateException("gte-small tokenizer missing from resources")
        Json.parseToJsonElement(text).jsonObject.getValue("model").jsonObject.getValue("vocab").jsonObject
            .mapValues { it.value.jsonPrimitive.int }
    }

    /** `[CLS]`, the word pieces of [text] (cut to fit), `[SEP]`. */
    fun encode(text: String): IntArray {
        val ids = ArrayList<Int>()
        ids += vocab.getValue("[CLS]")
        for (word in words(text)) {
            if (ids.size >= MAX_IDS - 1) break
            pieces(word, ids)
        }
        return (ids.take(MAX_IDS - 1) + vocab.getValue("[SEP]")).toIntArray()
    }

    /** Cleaned, lower-cased and accent-free words, each punctuation mark a word of its own. */
    private fun words(text: String): List<String> {
        val out = ArrayList<String>()
        val word = StringBuilder()
        fun flush() { if (word.isNotEmpty()) { out += word.toString(); word.clear() } }
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).codePoints().forEach { cp ->
            val type = Character.getType(cp)
            when {
                cp == 0 || cp == 0xFFFD || type == Character.NON_SPACING_MARK.toInt() -> {}
                Character.isWhitespace(cp) || Character.isSpaceChar(cp) -> flush()
                type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt() -> {}
                isPunctuation(cp) || isCjk(cp) -> { flush(); out += String(Character.toChars(cp)) }
                else -> word.appendCodePoint(cp)
            }
        }
        flush()
        return out
    }

    private fun isPunctuation(cp: Int) = cp in 33..47 || cp in 58..64 || cp in 91..96 || cp in 123..126 ||
        Character.getType(cp).toByte() in setOf(
            Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
            Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION,
        )

    private fun isCjk(cp: Int) = cp in 0x4E00..0x9FFF || cp in 0x3400..0x4DBF || cp in 0x20000..0x2A6DF ||
        cp in 0x2A700..0x2CEAF || cp in 0xF900..0xFAFF || cp in 0x2F800..0x2FA1F

    /** Appends the longest-first WordPiece split of [word], or `[UNK]` when a part has no piece. */
    private fun pieces(word: String, ids: MutableList<Int>) {
        val unk = vocab.getValue("[UNK]")
        if (word.codePointCount(0, word.length) > MAX_WORD_CHARS) { ids += unk; return }
        val found = ArrayList<Int>()
        var start = 0
        while (start < word.length) {
            var end = word.length
            var id: Int? = null
            while (end > start) {
                id = vocab[(if (start > 0) "##" else "") + word.substring(start, end)]
                if (id != null) break
                end--
            }
            if (id == null) { ids += unk; return }
            found += id
            start = end
        }
        ids += found
    }
}
