package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.cloud.HFLogEntryType
import com.tellato.desktop.data.cloud.HFLogSection
import com.tellato.desktop.data.cloud.HFLogbookDraft
import com.tellato.desktop.data.cloud.HFLogbookDraftSource
import com.tellato.desktop.data.cloud.LogbookExtras
import com.tellato.desktop.i18n.HFLocale

/** Ask for a drafted logbook body over the plane's logged work. */
internal suspend fun draftLogbook(
    plane: HFPlane,
    source: HFLogbookDraftSource,
    sectionState: MutableState<HFLogSection>,
    typeState: MutableState<HFLogEntryType>,
): Pair<HFLogbookDraft?, String?> = LogbookExtras.draft(
    plane.id,
    source,
    sectionState.value,
    typeState.value,
    HFLocale.tag,
)
