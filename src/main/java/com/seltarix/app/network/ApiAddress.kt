package com.seltarix.app.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URI
import java.net.URISyntaxException

/**
 * Parses an API base address. User info, query, fragment and invalid ports are rejected,
 * plain HTTP only passes when allowed, and the path is normalized to end with a slash.
 */
fun parseApiAddress(input: String, allowHttp: Boolean): HttpUrl? {
    val trimmed = input.trim()
    val uri = try {
        URI(trimmed)
    } catch (e: URISyntaxException) {
        return null
    }
    val scheme = uri.scheme?.lowercase()
    if (scheme != "https" && scheme != "http") return null
    // Port -1 means none was given; a trailing colon with no port is rejected too.
    if (uri.host == null || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
        uri.port !in -1..65_535 || uri.port == 0 || uri.rawAuthority.endsWith(':')
    ) return null
    // OkHttp parses the same text again so the returned URL uses its own normalization.
    val parsed = trimmed.toHttpUrlOrNull() ?: return null
    // Trailing slashes collapse to one, so relative paths resolve under the base path.
    val normalized = parsed.newBuilder().encodedPath(
        parsed.encodedPath.trimEnd('/') + "/",
    ).build()
    if (normalized.scheme == "http" && !allowHttp) return null
    return normalized
}
