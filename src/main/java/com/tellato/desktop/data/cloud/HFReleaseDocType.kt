package com.tellato.desktop.data.cloud

/**
 * The kinds of release documentation a part can arrive with.
 *
 * @property raw the wire value (`8130-3`, `coc`, `none_required`, …).
 * @property label display name.
 * @property hint one line explaining what qualifies.
 */
enum class HFReleaseDocType(
    val raw: String,
    val label: String,
    val hint: String,
) {
    /**
     * Also the fallback in from. Only this, EASA_FORM_1 and DUAL_RELEASE set requiresDocNumber.
     */
    FORM_8130(
        "8130-3", "FAA 8130-3",
        "The release for an overhauled or repaired article from a repair station.",
    ),
    EASA_FORM_1("easa_form_1", "EASA Form 1", "The European equivalent of an 8130-3."),
    DUAL_RELEASE(
        "dual_release", "Dual release (8130-3 + Form 1)",
        "Released under both FAA and EASA. Common on export.",
    ),
    /**
     * This, MFR_CERT and AIRLINE_RELEASE set neither requiresDocNumber nor requiresReason.
     */
    COC(
        "coc", "Certificate of Conformance",
        "What a new part from the manufacturer usually ships on.",
    ),
    MFR_CERT(
        "mfr_cert", "Manufacturer's certificate",
        "Other manufacturer paperwork — a packing slip with traceability.",
    ),
    AIRLINE_RELEASE(
        "airline_release", "Operator / 145 release",
        "A used serviceable part released by an operator or repair station.",
    ),
    STANDARD_PART(
        "standard_part", "Standard part (AN / MS / NAS)",
        "Hardware to a published spec. A washer has never carried a tag.",
    ),
    CONSUMABLE(
        "consumable", "Consumable (batch + shelf life)",
        "Grease, sealant, lockwire. Record the batch and the shelf life.",
    ),
    /**
     * Counted in requiresReason with STANDARD_PART, CONSUMABLE and NONE_REQUIRED.
     */
    OWNER_PRODUCED(
        "owner_produced", "Owner-produced part",
        "Produced by or for the owner. Keep the substantiating data.",
    ),
    NONE_REQUIRED(
        "none_required", "No release document required",
        "Say why. An exception with no reason is refused.",
    );

    /** Does this type carry a document number? */
    val requiresDocNumber: Boolean
        get() = this == FORM_8130 || this == EASA_FORM_1 || this == DUAL_RELEASE

    /** Does this type need a recorded reason instead of a document? */
    val requiresReason: Boolean
        get() = this == STANDARD_PART || this == CONSUMABLE || this == NONE_REQUIRED || this == OWNER_PRODUCED

    /**
     * Matching is exact and case-sensitive, so null, "COC" or any unknown value falls back to
     * FORM_8130, a type that demands a document number rather than a reason.
     */
    companion object {
        /** Parse a wire value, defaulting to [FORM_8130] on absent/unknown. */
        fun from(raw: String?): HFReleaseDocType =
            entries.firstOrNull { it.raw == raw } ?: FORM_8130
    }
}
