/*
 * Keeps an observable list of import jobs matched by label: callers start a job, push progress,
 * then mark it done or failed, and collectors of jobs see each new list. Every change assigns a
 * new list, so the StateFlow emits it. Updates to a label with no job change nothing, and
 * duplicate labels are all updated together.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.ImportProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ImportTracker {
    data class ImportJob(
        val label: String,
        val progress: ImportProgress?,
        val isDone: Boolean = false,
        val error: String? = null
    )

    private val _jobs = MutableStateFlow<List<ImportJob>>(emptyList())
    val jobs: StateFlow<List<ImportJob>> = _jobs.asStateFlow()

    /**
     * A job is active until it is marked done or given an error.
     */
    val hasActiveJobs: Boolean
        get() = _jobs.value.any { !it.isDone && it.error == null }

    fun startJob(label: String) {
        _jobs.value = _jobs.value + ImportJob(label, ImportProgress("starting", 0, 1, "Starting…"))
    }

    fun updateJob(label: String, progress: ImportProgress) {
        _jobs.value = _jobs.value.map {
            if (it.label == label) it.copy(progress = progress) else it
        }
    }

    fun completeJob(label: String, message: String) {
        _jobs.value = _jobs.value.map {
            if (it.label == label) it.copy(progress = ImportProgress("done", 1, 1, message), isDone = true) else it
        }
    }

    fun failJob(label: String, error: String) {
        // One-line summary: first non-blank line of the message, capped.
        val summary = error.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: error
        // For example, a 250-character first line becomes its first 200 characters plus an
        // ellipsis.
        val short = if (summary.length > 200) summary.take(200) + "…" else summary
        _jobs.value = _jobs.value.map {
            if (it.label == label) it.copy(progress = null, error = short) else it
        }
    }

    fun clearCompleted() {
        // Removes both finished and failed jobs, keeping only active ones.
        _jobs.value = _jobs.value.filter { !it.isDone && it.error == null }
    }
}
