package com.tellato.desktop.ui.parts

/**
 * The Parts tabs, each with the label shown on the tab and a short blurb describing
 * what it holds.
 */
enum class PartsRoomTab(val label: String, val blurb: String) {
    /**
     * Declaration order sets values() and ordinal order, so reordering changes both.
     */
    OnShelf("On the shelf", "What's in stock right now, where it lives, and what's running low."),
    ToOrder("Need to order", "Requests from the floor that haven't landed yet."),
    Shipments("Shipments", "What's on the way in, and whether the cores going out got there."),
    /**
     * label and blurb are display text, separate from the constant names.
     */
    Receiving("Just arrived", "Parts that landed. Inspect and accept before any of it goes on an aircraft."),
    Cores("Cores & returns", "Cores going back to vendors, and units out for overhaul."),
}
