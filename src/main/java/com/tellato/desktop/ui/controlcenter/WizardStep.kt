/*
 * Four wizard steps; ordinals follow declaration order, Details 0 through Done 3.
 */
package com.tellato.desktop.ui.controlcenter

internal enum class WizardStep { Details, AskImport, Import, Done }
