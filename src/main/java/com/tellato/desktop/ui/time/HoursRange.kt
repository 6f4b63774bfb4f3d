package com.tellato.desktop.ui.time

/** Time reporting window for the Hours view. */
internal enum class HoursRange(val label: String) { Day("Day"), Week("Week"), TwoWeeks("2 Weeks"), Month("Month") }
