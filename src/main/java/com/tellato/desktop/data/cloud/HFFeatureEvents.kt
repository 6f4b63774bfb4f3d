package com.tellato.desktop.data.cloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lightweight "feature-table changed" event bus.
 *
 * Each flow is a counter that is bumped whenever its event type arrives;
 * collectors re-fetch the matching section when the value changes.
 * StateFlow holds only the latest value, so several events arriving between
 * collections coalesce into a single re-fetch.
 */
object HFFeatureEvents {

    /**
     * Every counter starts at 0, and a StateFlow hands its current value to each new collector, so
     * collectors get one value straight away before any event arrives.
     */
    private val _logbook          = MutableStateFlow(0L)
    private val _partRelease      = MutableStateFlow(0L)
    private val _guidedRun        = MutableStateFlow(0L)
    private val _troubleshoot     = MutableStateFlow(0L)
    private val _equipmentCustody = MutableStateFlow(0L)
    private val _partUsage        = MutableStateFlow(0L)
    private val _shipments        = MutableStateFlow(0L)

    /**
     * These are read-only views, so only consume can bump a counter. Collectors should react to a
     * change, not to the number itself.
     */
    val logbook:          StateFlow<Long> = _logbook
    val partRelease:      StateFlow<Long> = _partRelease
    val guidedRun:        StateFlow<Long> = _guidedRun
    val troubleshoot:     StateFlow<Long> = _troubleshoot
    val equipmentCustody: StateFlow<Long> = _equipmentCustody
    val partUsage:        StateFlow<Long> = _partUsage
    val shipments:        StateFlow<Long> = _shipments

    /**
     * Bumps the flow matching [eventType]. Returns true when the event type
     * is known, false otherwise.
     */
    fun consume(eventType: String): Boolean = when (eventType) {
        "logbook_changed"          -> { _logbook.value++;          true }
        "part_release_changed"     -> { _partRelease.value++;      true }
        "guided_run_changed"       -> { _guidedRun.value++;        true }
        "troubleshoot_changed"     -> { _troubleshoot.value++;     true }
        "equipment_custody_changed"-> { _equipmentCustody.value++; true }
        "part_usage_changed"       -> { _partUsage.value++;        true }
        "shipments_changed"        -> { _shipments.value++;        true }
        else -> false
    }
}
