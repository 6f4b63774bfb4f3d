package com.tellato.desktop.data.cloud

/** Orders map entries by their string key. */
internal fun <V> Iterable<Map.Entry<String, V>>.sortedByKey(): List<Map.Entry<String, V>> =
    sortedBy { it.key }
