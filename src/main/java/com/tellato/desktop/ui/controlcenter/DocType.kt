/*
 * Lists pickable document types, each with a stored id, a display label and a reference flag.
 */
package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.i18n.t

/**
 * Controlled vocabulary for the document types we let the user pick.
 */
internal enum class DocType(val id: String, val label: String, val isReference: Boolean) {
    /**
     * isReference is true for AMM, IPC, SRM and TE only.
     */
    AMM("amm", "AMM", true),
    IPC("ipc", "IPC", true),
    SRM("srm", "SRM", true),
    TE("tools_equipment", "T&E", true),
    WORK_ORDER("work_order", "Work Order", false),
    DUE_LIST("due_list", "Due List", false),
    INSPECTION("inspection", "Inspection", false),
    SQUAWK_LIST("squawk_list", "Squawk List", false),
    ;

    /** Label for the picker, localized. */
    fun localized(): String = when (this) {
        // The three acronyms skip t. The other entries pass English text to it, and WORK_ORDER
        // passes text that differs from its label.
        AMM -> "AMM"
        IPC -> "IPC"
        SRM -> "SRM"
        TE -> t("T&E")
        WORK_ORDER -> t("Work Card / Work Order")
        DUE_LIST -> t("Due List")
        INSPECTION -> t("Inspection")
        SQUAWK_LIST -> t("Squawk List")
    }
}
