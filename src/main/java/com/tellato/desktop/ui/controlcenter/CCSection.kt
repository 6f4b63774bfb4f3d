package com.tellato.desktop.ui.controlcenter

/**
 * Groups tools under one heading; the list keeps the order it is given in.
 */
private data class CCSection(
    val title: String,
    val tools: List<CCTool>,
)
