/*
 * Strips known bracketed source tags from track titles and tidies the whitespace left behind.
 */
package com.evlerix.app.data.model

/**
 * Tags match in any letter case, and spaces collapse after removal, so "Song  [server] x" becomes
 * "Song x".
 */
fun sanitizeTrackTitle(s: String): String =
    s
        .replace(Regex("\\[Catálogo Online\\]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\[Local\\]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\[Servidor\\]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\[Piped Audio\\]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\[Online Catalog\\]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\[Server\\]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\s+"), " ")
        .trim()
