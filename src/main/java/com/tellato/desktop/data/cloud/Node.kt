package com.tellato.desktop.data.cloud

/** A node of the manual's outline, with its depth, title, code and components. */
private data class Node(
    val depth: Int,
    val title: String,
    val code: String?,
    val comps: List<String>,
)
