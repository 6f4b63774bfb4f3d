package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFUserProfile

/**
 * What stops a work record from being signed.
 */
enum class HFSignBlock {
    CLOSEOUT_BLOCKERS,
    NO_CERTIFICATE,
    NO_SIGN_IN,
    EMPTY_BODY,
    NEEDS_IA,
    CUSTOM_UNNAMED,
    NO_FINDING,
    NO_TOTAL_TIME,
    NO_DISCREPANCY_LIST;

    companion object {
        /**
         * Returns the first reason signing is blocked, or null if the record can be signed.
         *
         * @param closeoutBlockers number of outstanding closeout blockers
         * @param closeoutPending the blocker count has not resolved yet — fail closed
         */
        fun evaluate(
            closeoutBlockers: Int,
            closeoutPending: Boolean,
            signer: HFUserProfile?,
            body: String,
            type: HFLogEntryType,
            customLabel: String,
            airworthy: Boolean?,
            totalTime: Double?,
            ownerDiscrepancies: String,
        ): HFSignBlock? {
            // Checks run in order and only the first failure is returned, so closeout blockers
            // hide every later reason; a pending count blocks even at zero.
            if (closeoutBlockers > 0 || closeoutPending) return CLOSEOUT_BLOCKERS
            if (signer == null || !signer.canSign) return NO_CERTIFICATE
            // Holding a certificate is not the same as being signed in.
            if (signer.authUserId.isNullOrBlank()) return NO_SIGN_IN
            if (body.isBlank()) return EMPTY_BODY
            if (type.needsIA && !signer.canSignInspection) return NEEDS_IA
            if (type.isCustom && customLabel.isBlank()) return CUSTOM_UNNAMED
            if (type.needsAirworthinessFinding) {
                if (airworthy == null) return NO_FINDING
                // A null total time counts as 0.0, so it blocks like zero hours.
                if ((totalTime ?: 0.0) <= 0.0) return NO_TOTAL_TIME
                // Only a non-airworthy finding needs the owner discrepancy list.
                if (!airworthy && ownerDiscrepancies.isBlank()) return NO_DISCREPANCY_LIST
            }
            return null
        }
    }
}
