package com.seltarix.app.network

import org.json.JSONObject

interface ApiClient {
    /**
     * Returns the parsed JSON response body; failures are thrown.
     */
    suspend fun request(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        authenticated: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject
}
