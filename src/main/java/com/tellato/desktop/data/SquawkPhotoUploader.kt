/*
 * Returns an uploader that sends JPEG bytes as a photo for one squawk.
 */
package com.tellato.desktop.data

internal fun squawkPhotoUploader(orgId: String, squawkId: String): suspend (ByteArray) -> String = { jpeg ->
    SharedStore.cloud.uploadSquawkPhoto(jpeg, orgId, squawkId)
}
