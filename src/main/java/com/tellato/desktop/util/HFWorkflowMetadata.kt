package com.tellato.desktop.util

/**
 * Split helper for the internal workflow-metadata block appended to
 * work order details.
 *
 * The block is delimited by literal markers:
 *
 *   `[HF_WORKFLOW_METADATA_BEGIN]`
 *   …key/value lines…
 *   `[HF_WORKFLOW_METADATA_END]`
 *
 * [split] separates the human-facing text (`visible`) from the marker
 * block (`block`); [join] appends a block back onto visible text.
 *
 * Pure Kotlin, no UI, no IO.
 */
object HFWorkflowMetadata {

    data class Split(val visible: String, val block: String?)

    const val BEGIN: String = "[HF_WORKFLOW_METADATA_BEGIN]"
    const val END: String = "[HF_WORKFLOW_METADATA_END]"

    fun split(details: String): Split {
        val start = details.indexOf(BEGIN)
        // END is searched from BEGIN onward, so an END before BEGIN is ignored. Only the first
        // block is extracted.
        val end = details.indexOf(END, startIndex = if (start >= 0) start else 0)
        if (start < 0 || end < 0) return Split(visible = details.trim(), block = null)
        val blockEnd = end + END.length
        // The block keeps both markers, so join can append it back unchanged.
        val block = details.substring(start, blockEnd)
        val visible = (details.substring(0, start) + details.substring(blockEnd)).trim()
        return Split(visible = visible, block = block)
    }

    fun join(visible: String, block: String?): String {
        val v = visible.trim()
        // A blank line separates the text from the block. An empty visible text gives a result
        // starting with "\n\n".
        return if (block == null) v else "$v\n\n$block"
    }
}
