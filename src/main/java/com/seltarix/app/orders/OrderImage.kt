/*
 * Lists the fixed product pictures an order row may show.
 */
package com.seltarix.app.orders

enum class OrderImage { HEADPHONES, BOTTLE, SKINCARE, BLACK_HEADPHONES, EARBUDS }
