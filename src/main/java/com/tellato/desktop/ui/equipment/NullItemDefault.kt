package com.tellato.desktop.ui.equipment

// Default content type for list items: always null
object NullItemDefault : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item yields the same value.
     */
    override fun invoke(it: Any?): Nothing? = null
}
