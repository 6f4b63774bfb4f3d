/*
 * Maps an index to the key of the item at that position.
 */
package com.tellato.desktop.ui.quickpic

private class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
