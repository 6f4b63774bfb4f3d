/*
 * Turns logbook enums and entry state into the localized text the screen shows, each string passed
 * through t(). The section, entry-type, attachment-kind and sign-block mappings are `when`
 * expressions with no else branch, so a new enum constant fails the build until it gets its own
 * text. An entry's type label prefers its custom name and falls back to the category label. Its
 * status label is picked by priority from the void and signed flags. Sign refusals take the
 * signer's certificate type so the IA message can name what they hold.
 */
package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFLogAttachmentKind
import com.tellato.desktop.data.cloud.HFLogEntryType
import com.tellato.desktop.data.cloud.HFLogSection
import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.HFSignBlock
import com.tellato.desktop.i18n.t

// Screen-rendering labels for the logbook domain, mapped exhaustively per vocabulary.

fun HFLogSection.screenLabel(): String = when (this) {
    HFLogSection.AIRFRAME -> t("Airframe")
    HFLogSection.ENGINE1 -> t("Engine 1")
    HFLogSection.ENGINE2 -> t("Engine 2")
    HFLogSection.ENGINE3 -> t("Engine 3")
    HFLogSection.PROP1 -> t("Propeller 1")
    HFLogSection.PROP2 -> t("Propeller 2")
    HFLogSection.APU -> t("APU")
}

/**
 * `when` is an expression here, so adding a category fails the build until it has
 * copy — a new kind cannot ship unlabelled.
 */
fun HFLogEntryType.screenLabel(): String = when (this) {
    HFLogEntryType.MAINTENANCE -> t("Maintenance")
    HFLogEntryType.PREVENTIVE -> t("Preventive maintenance")
    HFLogEntryType.ANNUAL -> t("Annual inspection")
    HFLogEntryType.ONE_HUNDRED_HOUR -> t("100-hour inspection")
    HFLogEntryType.PROGRESSIVE -> t("Progressive inspection")
    HFLogEntryType.AD_COMPLIANCE -> t("AD compliance")
    HFLogEntryType.MAJOR_REPAIR -> t("Major repair")
    HFLogEntryType.MAJOR_ALTERATION -> t("Major alteration")
    HFLogEntryType.ALTIMETER_STATIC -> t("Altimeter / static system")
    HFLogEntryType.TRANSPONDER -> t("Transponder")
    HFLogEntryType.ELT -> t("ELT")
    HFLogEntryType.CUSTOM -> t("Custom")
}

/**
 * Like the entry-type labels, this has no else branch, so a new attachment kind must get copy
 * before the build passes.
 */
fun HFLogAttachmentKind.screenLabel(): String = when (this) {
    HFLogAttachmentKind.RELEASE_CERT ->
        t("Release certificate (8130-3 / Form 1 / CoC)")
    HFLogAttachmentKind.WORK_ORDER -> t("Work order")
    HFLogAttachmentKind.PHOTO -> t("Photo")
    HFLogAttachmentKind.TEST_RESULT -> t("Test result")
    HFLogAttachmentKind.FORM_337 -> t("FAA Form 337")
    HFLogAttachmentKind.INVOICE -> t("Invoice")
    HFLogAttachmentKind.OTHER -> t("Other document")
}

/** Leads with what the entry is — its custom name when it has one, the category otherwise. */
val HFLogbookEntry.screenTypeLabel: String
    get() = if (entryType.isCustom && !customTypeLabel.isNullOrBlank()) customTypeLabel
    else entryType.screenLabel()

/**
 * The checks run in order, so an entry flagged both void and signed reads "Void", and only an
 * entry that is neither reads "Draft".
 */
val HFLogbookEntry.screenStatusLabel: String
    get() = when {
        isVoid -> t("Void")
        isSigned -> t("Signed")
        else -> t("Draft")
    }

/**
 * Why a signature is refused, as told to the user.
 */
fun HFSignBlock.reason(certType: String?): String = when (this) {
    // Only the IA case uses certType; every other block ignores it and returns fixed text.
    HFSignBlock.CLOSEOUT_BLOCKERS ->
        t("This job has close-out blockers. Clear them before signing.")
    HFSignBlock.NO_CERTIFICATE ->
        t("You have no certificate on file, so you can save this draft but not sign it. An admin adds it under Users.")
    HFSignBlock.NO_SIGN_IN ->
        t("That profile isn't linked to a sign-in yet.")
    HFSignBlock.EMPTY_BODY ->
        t("Write the entry before signing it.")
    // A null certType is replaced by the translated "no certificate" before it is passed with the
    // %s text, so an uncertified signer sees "You hold no certificate."
    HFSignBlock.NEEDS_IA ->
        t("An annual or progressive must be signed by an IA or a repair station. You hold %s.",
            certType ?: t("no certificate"))
    HFSignBlock.CUSTOM_UNNAMED ->
        t("Name the custom entry type before signing.")
    HFSignBlock.NO_FINDING ->
        t("Record the inspection finding before signing.")
    HFSignBlock.NO_TOTAL_TIME ->
        t("An inspection entry must state the aircraft's total time in service — 14 CFR 43.11(a)(2).")
    HFSignBlock.NO_DISCREPANCY_LIST ->
        t("List the discrepancies given to the owner before signing — 14 CFR 43.11(b).")
}
