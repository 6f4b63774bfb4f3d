/*
 * Returns an uploader that sends JPEG bytes as a part location photo.
 */
package com.tellato.desktop.data

internal fun partLocationPhotoUploader(orgId: String, partId: String): suspend (ByteArray) -> String = { jpeg ->
    SharedStore.cloud.uploadPartLocationPhoto(jpeg, orgId, partId)
}
