package com.tellato.desktop.data.cloud

/** Result of starting a troubleshoot run: its id, an optional message, and the gap pages. */
data class HFTroubleStart(
    val runId: String?,
    val message: String?,
    val pages: List<HFGapPage> = emptyList(),
)
