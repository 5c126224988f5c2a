/*
 * Holds a user's identity fields; initials are recomputed from displayName on every read, not
 * stored.
 */
package com.evlerix.app.data.model

data class UserProfile(
    val uid: String,
    val email: String,
    val displayName: String,
    val photoUrl: String,
    val isGuest: Boolean = false
) {
    val initials: String get() = getInitials(displayName)
}
