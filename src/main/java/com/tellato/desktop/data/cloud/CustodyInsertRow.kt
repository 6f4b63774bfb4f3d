/*
 * Describes one custody record for an equipment item; kotlinx serialization uses the snake_case
 * property names as the field keys, and every field after actor_name has a default.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class CustodyInsertRow(
    val org_id: String,
    val equipment_id: String,
    val action: String,
    val actor_user_id: String,
    val actor_name: String,
    val location_id: String? = null,
    val location_name: String = "",
    val source_device: String? = null,
    val notes: String? = null,
    val plane_id: String? = null,
    val plane_tail_number: String? = null
)
