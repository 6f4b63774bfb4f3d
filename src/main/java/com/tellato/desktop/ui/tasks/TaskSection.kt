/*
 * Two task sections, each with the label text it displays.
 */
package com.tellato.desktop.ui.tasks

internal enum class TaskSection(val label: String) {
    Assigned("Assigned"),
    /**
     * Unlike Assigned, this label differs from the constant's name.
     */
    Progress("Plane Progress"),
}
