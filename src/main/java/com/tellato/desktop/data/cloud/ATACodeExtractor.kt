package com.tellato.desktop.data.cloud

/**
 * Extrae códigos ATA + sub-códigos opcionales.
 *
 * Formato canónico: `XX-XX` o `XX-XX-XX`. Ejemplos: `72-11`, `32-15-04`.
 *
 * Pure object — no Android deps.
 */
object ATACodeExtractor {

    // \b para evitar falsos positivos en números tipo "1234-56".
    // 2 dígitos, guion, 2 dígitos, opcional (guion + 2 dígitos).
    private val ATA_RE = Regex("""\b\d{2}-\d{2}(?:-\d{2})?\b""")

    /**
     * Devuelve lista deduplicada (preserva orden de aparición) de códigos
     * ATA únicos en el texto. Lista vacía si no hay ninguno.
     */
    fun codes(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        // Keeps first-seen order and drops repeats: "72-11, 32-15, 72-11" gives [72-11, 32-15].
        val seen = linkedSetOf<String>()
        // Matches never overlap and the optional group is greedy, so "32-15-04" gives one code,
        // not "32-15" as well.
        for (m in ATA_RE.findAll(text)) {
            seen += m.value
        }
        return seen.toList()
    }
}
