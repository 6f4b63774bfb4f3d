package com.tellato.desktop.ui.maintenance

/**
 * Lazy-list `contentType` by index: returns the content type of the item
 * at that position.
 */
class MaintenanceItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Any index outside items throws before contentType is ever called.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
