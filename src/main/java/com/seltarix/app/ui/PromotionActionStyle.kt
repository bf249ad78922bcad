/*
 * Names three visual styles for a promotion action, with no attached data.
 */
package com.seltarix.app.ui

enum class PromotionActionStyle {
    Primary,
    Secondary,
    Outline,
}
