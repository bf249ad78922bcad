package com.seltarix.app.network

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries the page-scoped GET hard-failure callback through nested coroutines.
 */
class PageReadFailureHandler(val show: (PageLoadFailure) -> Unit) :
    AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the context key, so coroutineContext[PageReadFailureHandler] finds this
     * element.
     */
    companion object Key : CoroutineContext.Key<PageReadFailureHandler>
}
