/*
 * Lists the failure kinds a promotion lookup reports to the client.
 */
package com.seltarix.app.promotion

/** 客户端可表达的明确失败类别。 */
enum class PromotionFailure {
    EMPTY,
    INVALID,
    NOT_AVAILABLE,
    REQUEST_FAILED,
}
