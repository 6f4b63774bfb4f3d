/*
 * Holds sign-in progress, organization and role, with role text, compared case-insensitively,
 * driving the label and permission flags: admin and lead_tech unlock every capability, while any
 * other role gets none.
 */
package com.tellato.desktop.data

data class AuthState(
    val isSignedIn: Boolean,
    val loading: Boolean,
    val error: String?,
    val orgId: String?,
    val orgName: String,
    val role: String,
) {
    val isAdmin get() = role.equals("admin", ignoreCase = true)
    val isLeadTech get() = role.equals("lead_tech", ignoreCase = true)
    /**
     * Admin is checked first, and any other role string, for example "viewer", is labelled Tech.
     */
    val roleLabel: String get() =
        if (isAdmin) "Admin" else if (isLeadTech) "Lead Tech" else "Tech"

    val canManageMembers: Boolean get() = isAdmin || isLeadTech
    val canEditCalendar: Boolean get() = isAdmin || isLeadTech
    val canImportFiles: Boolean get() = isAdmin || isLeadTech
    val canManageWorkLogs: Boolean get() = isAdmin || isLeadTech
    val canEditPlaneSchedule: Boolean get() = isAdmin || isLeadTech
    val canSeeParts: Boolean get() = isAdmin || isLeadTech
    val canSeeLiveBoard: Boolean get() = isAdmin || isLeadTech

    companion object {
        /**
         * This is the state before sign-in resolves: loading, signed out, with no org id.
         */
        fun initial() = AuthState(
            isSignedIn = false, loading = true, error = null,
            orgId = null, orgName = "Hangar Flow", role = "tech",
        )
    }
}
