/*
 * Derives one or two uppercase initials from a possibly null name, falling back to a question mark
 * when it is blank.
 */
package com.evlerix.app.data.model

fun getInitials(name: String?): String {
    val n = name?.trim().orEmpty()
    if (n.isEmpty()) return "?"
    // Splitting on whitespace runs means "ada  lovelace byron" gives "AL", since words after the
    // second are ignored.
    val parts = n.split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> "?"
        parts.size == 1 -> {
            val w = parts[0]
            // Prefers the first letter or digit, so "(bob" yields "B"; a word without one keeps
            // its first character.
            val initial = w.firstOrNull { it.isLetterOrDigit() } ?: w.first()
            "${initial}".uppercase()
        }
        else -> {
            val firstInitial = parts[0].firstOrNull { it.isLetterOrDigit() } ?: parts[0].first()
            val secondInitial = parts[1].firstOrNull { it.isLetterOrDigit() } ?: parts[1].first()
            "${firstInitial}".uppercase() + "${secondInitial}".uppercase()
        }
    }
}
