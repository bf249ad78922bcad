/*
 * Names are sent as the status filter and parsed from response status.
 */
package com.seltarix.app.orders

enum class OrderState { PENDING, SETTLED, INVALID }
