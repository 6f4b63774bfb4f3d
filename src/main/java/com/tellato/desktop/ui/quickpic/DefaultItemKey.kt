/*
 * A key function that returns null for every item it gets.
 */
package com.tellato.desktop.ui.quickpic

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
