package com.tellato.core

/** How a status reads at a glance; the screens give each tone its colour. */
enum class HFStatusTone { Info, Caution, Warning, Good, Review }
