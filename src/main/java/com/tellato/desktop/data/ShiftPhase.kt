package com.tellato.desktop.data

/** Where a clocked-in tech is in the shift. */
enum class ShiftPhase { Working, OnLunch }
