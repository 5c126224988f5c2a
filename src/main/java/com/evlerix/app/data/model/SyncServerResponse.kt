/*
 * Sync server reply with a success flag; every other field defaults to null when absent.
 */
package com.evlerix.app.data.model

data class SyncServerResponse(
    val success: Boolean,
    val message: String? = null,
    val synced: Boolean? = null,
    val data: UserSyncData? = null,
    val updatedAt: Long? = null,
    val error: String? = null
)
