package com.tellato.desktop.ui.maintenance

/**
 * Lazy-list `key` by index: returns the key of the item at that position.
 */
class MaintenanceItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * i must lie within 0 until items.size, or indexing throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
