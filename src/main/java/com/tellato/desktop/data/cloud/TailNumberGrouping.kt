package com.tellato.desktop.data.cloud

/** Groups tail-number candidates by their own text. */
internal fun Iterable<String>.groupingByTail(): Grouping<String, String> = groupingBy { it }
