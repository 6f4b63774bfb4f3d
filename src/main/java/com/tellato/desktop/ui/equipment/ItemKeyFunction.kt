/*
 * Maps a list index to that item's key through the supplied key lambda.
 */
package com.tellato.desktop.ui.equipment

class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
