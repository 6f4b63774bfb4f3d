/*
 * Three tool choices; ordinals follow declaration order, WorkLogs 0 through Hours 2.
 */
package com.tellato.desktop.ui.controlcenter

enum class TechTool { WorkLogs, Tasks, Hours }
