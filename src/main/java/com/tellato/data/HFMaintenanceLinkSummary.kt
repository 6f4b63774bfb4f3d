package com.tellato.data

import kotlinx.serialization.Serializable

/** What linking a plane's maintenance items to manual sections did: [linked] of its [items] have a section. */
@Serializable
data class HFMaintenanceLinkSummary(val linked: Int, val items: Int)
