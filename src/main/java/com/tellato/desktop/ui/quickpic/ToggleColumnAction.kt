package com.tellato.desktop.ui.quickpic

/** Invoking passes [id] to [onToggle]. */
internal class ToggleColumnAction(
    private val onToggle: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    /**
     * Binds one column id so a no-argument callback can toggle it.
     */
    override fun invoke() = onToggle(id)
}
