package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An imported manual file (table hf_manuals). */
@Serializable
data class HFManual(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("plane_tail_number") val planeTailNumber: String? = null,
    val title: String = "",
    @SerialName("file_name") val fileName: String = "",
    val kind: String? = null,
    @SerialName("storage_path") val storagePath: String? = null,
    @SerialName("storage_bucket") val storageBucket: String? = null,
)
