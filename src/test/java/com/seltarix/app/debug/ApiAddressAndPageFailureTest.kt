/*
 * Tests two network helpers. parseApiAddress turns typed input into a normalised root URL, or null
 * when the input cannot be one. The failure mapping sorts exceptions into PageLoadFailure kinds,
 * checking the error code before the HTTP status. reportPageLoadFailure passes a mapped failure on
 * only for GET requests, and only when a PageReadFailureHandler is present in the coroutine
 * context.
 */
package com.seltarix.app.debug

import com.seltarix.app.network.ApiException
import com.seltarix.app.network.PageLoadFailure
import com.seltarix.app.network.PageReadFailureHandler
import com.seltarix.app.network.pageLoadFailure
import com.seltarix.app.network.parseApiAddress
import com.seltarix.app.network.reportPageLoadFailure
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiAddressAndPageFailureTest {
    @Test
    fun parseApiAddressNormalisesThePathAndRejectsWhatARootAddressCannotHold() {
        // Whitespace is trimmed, the host is lower-cased, and the doubled trailing slash is
        // reduced to one.
        assertEquals("https://api.example.com/v1/", parseApiAddress("  https://API.example.com/v1//  ", false).toString())
        // A bare host gains the root slash.
        assertEquals("https://api.example.com/", parseApiAddress("https://api.example.com", false).toString())
        // Plain http is rejected unless allowHttp is true, and accepted when it is.
        assertNull(parseApiAddress("http://10.0.2.2:8080/", allowHttp = false))
        assertEquals("http://10.0.2.2:8080/", parseApiAddress("http://10.0.2.2:8080", allowHttp = true).toString())
        // Every input here gives null even with http allowed: blank, no scheme, another scheme, a
        // space in the host, an empty host, user info, a query, a fragment, port 0, an empty port,
        // and a port above 65535. Passing the input as the assertion message names whichever one
        // fails.
        listOf(
            "", "api.example.com", "ftp://api.example.com/", "https://a b.com/", "https:///path",
            "https://user:pw@api.example.com/", "https://api.example.com/?a=1", "https://api.example.com/#top",
            "https://api.example.com:0/", "https://api.example.com:/", "https://api.example.com:70000/",
        ).forEach { assertNull(it, parseApiAddress(it, allowHttp = true)) }
    }

    /**
     * The message is always "x"; only status and code matter to the mapping.
     */
    private fun api(status: Int, code: String) = ApiException(status, code, "x")

    @Test
    fun pageLoadFailureReadsTheCodeFirstThenTheStatus() {
        // A known code decides before the status does. A 400 with PAGE_NOT_FOUND is Missing, and
        // NETWORK_ERROR on a 502 is Network, not the Unavailable that a 502 gives on its own.
        assertEquals(PageLoadFailure.Missing, pageLoadFailure(api(400, "PAGE_NOT_FOUND")))
        assertEquals(PageLoadFailure.Forbidden, pageLoadFailure(api(400, "PERMISSION_DENIED")))
        assertEquals(PageLoadFailure.Network, pageLoadFailure(api(502, "NETWORK_ERROR")))
        assertEquals(PageLoadFailure.Maintenance, pageLoadFailure(api(503, "SYSTEM_MAINTENANCE")))
        assertEquals(PageLoadFailure.Unavailable, pageLoadFailure(api(400, "SERVICE_UNAVAILABLE")))
        // SESSION_REPLACED on a 401 maps to no page failure at all.
        assertNull(pageLoadFailure(api(401, "SESSION_REPLACED")))
        // An unknown code falls back to the status: 403 gives Forbidden, 404 gives Missing and 502
        // gives Unavailable, while 400 gives null.
        assertEquals(PageLoadFailure.Forbidden, pageLoadFailure(api(403, "OTHER")))
        assertEquals(PageLoadFailure.Missing, pageLoadFailure(api(404, "OTHER")))
        assertEquals(PageLoadFailure.Unavailable, pageLoadFailure(api(502, "OTHER")))
        assertNull(pageLoadFailure(api(400, "OTHER")))
        // IOException maps to Network. Cancellation and any other exception type map to null.
        assertEquals(PageLoadFailure.Network, pageLoadFailure(IOException("reset")))
        assertNull(pageLoadFailure(CancellationException()))
        assertNull(pageLoadFailure(IllegalStateException()))
    }

    @Test
    fun onlyAGetUnderAHandlerReportsAFailure() {
        val shown = mutableListOf<PageLoadFailure>()
        // With no handler in the context, a GET failure is dropped without throwing.
        runBlocking { reportPageLoadFailure("GET", IOException()) }
        // The handler travels as a coroutine context element. The POST is ignored, so only the GET
        // maintenance failure reaches shown.
        runBlocking(PageReadFailureHandler { shown += it }) {
            reportPageLoadFailure("POST", api(503, "SERVICE_UNAVAILABLE"))
            reportPageLoadFailure("GET", api(503, "SYSTEM_MAINTENANCE"))
        }
        assertEquals(listOf(PageLoadFailure.Maintenance), shown)
    }
}
