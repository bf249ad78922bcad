/*
 * Lists the tabs that filter the order center's list.
 */
package com.seltarix.app.orders

enum class OrderCenterTab { ALL, PAID, SETTLED, INVALID }
