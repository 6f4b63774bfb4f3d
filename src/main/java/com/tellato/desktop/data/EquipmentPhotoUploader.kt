/*
 * Returns an uploader that stores JPEG bytes as an equipment document under the given name.
 */
package com.tellato.desktop.data

import io.ktor.http.ContentType

internal fun equipmentPhotoUploader(orgId: String, equipmentId: String, jpegName: String): suspend (ByteArray) -> String = { jpeg ->
    SharedStore.cloud.uploadEquipmentDoc(
        jpeg, orgId, equipmentId,
        jpegName, ContentType.Image.JPEG,
    )
}
