/*
 * Carries a server error's status, code and message as an IOException for network error paths.
 */
package com.seltarix.app.network

import org.json.JSONObject
import java.io.IOException

internal class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val retryAfterSeconds: Int? = null,
    val details: JSONObject? = null,
) : IOException(message)
