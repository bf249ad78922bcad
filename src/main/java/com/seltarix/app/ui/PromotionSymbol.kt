/*
 * Lists the icons that the feedback and promotion screens draw, each as one SVG path data string.
 * In the feedback file, the toast, the inline error row and the dialog card pass these symbols to
 * PromotionGlyph. All coordinates stay inside a 24-by-24 box.
 */
package com.seltarix.app.ui

/**
 * Each path uses standard SVG commands: upper case is absolute, lower case is relative, a is an
 * elliptical arc, Q is a quadratic curve and Z closes the subpath.
 */
internal enum class PromotionSymbol(val path: String) {
    ShoppingBag("M6 7h12a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V9a2 2 0 0 1 2-2ZM8 7V6a4 4 0 0 1 8 0v1M9 13a3 3 0 0 0 6 0"),
    Home("M3 10L12 3L21 10V21H15V14H9V21H3Z"),
    Person("M16 7a4 4 0 1 1-8 0a4 4 0 1 1 8 0ZM3 21V19a7 7 0 0 1 7-7h4a7 7 0 0 1 7 7v2Z"),
    Back("M15 5L8 12L15 19"),
    Chevron("M9 6L15 12L9 18"),
    Bell("M18 8a6 6 0 0 0-12 0c0 7-3 7-3 9h18c0-2-3-2-3-9M10 21h4"),
    Link("M10 13a5 5 0 0 0 7 0l3-3a5 5 0 0 0-7-7l-2 2M14 11a5 5 0 0 0-7 0l-3 3a5 5 0 0 0 7 7l2-2"),
    /**
     * The Q segments round the clipboard corners with 2-unit quadratic curves instead of arcs.
     */
    Order("M8 4H7Q5 4 5 6V19Q5 21 7 21H17Q19 21 19 19V6Q19 4 17 4H16M9 2H15Q16 2 16 3V5Q16 6 15 6H9Q8 6 8 5V3Q8 2 9 2ZM8 11H16M8 15H14"),
    Zap("M13 2L4 14H11L10 22L20 10H13Z"),
    Coins("M20 5a8 3 0 1 1-16 0a8 3 0 1 1 16 0ZM4 5v5c0 2 4 3 8 3s8-1 8-3V5M4 10v5c0 2 4 3 8 3s8-1 8-3v-5M4 15v4c0 2 4 3 8 3s8-1 8-3v-4"),
    /**
     * The circle is two 180-degree arcs of radius 9 around (12,12), because an SVG arc whose start
     * and end points are the same draws nothing; Clock, ErrorCircle, CheckCircle and Ban reuse
     * this prefix.
     */
    Info("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18ZM12 11v6m0-10v.2"),
    Clock("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18ZM12 7v5l3 2"),
    /**
     * Same circle as Info, but the long stroke is on top and the tiny v.2 dot is below it.
     */
    ErrorCircle("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18ZM12 7v6m0 4v.2"),
    CheckCircle("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18ZM8 12l3 3 5-6"),
    Chart("M4 20V11h4v9m4 0V4h4v16m4 0v-6h3v6M2 20h22"),
    Wallet("M6 5h12a3 3 0 0 1 3 3v9a3 3 0 0 1-3 3H6a3 3 0 0 1-3-3V8a3 3 0 0 1 3-3ZM3 7L16 3M15 11h6v5h-6a2.5 2.5 0 0 1 0-5Z"),
    Invite("M13 7a4 4 0 1 1-8 0a4 4 0 1 1 8 0ZM2 21v-3a7 7 0 0 1 14 0v3M19 7v8m-4-4h8"),
    Book("M12 5C9 2 5 2 2 4v16c3-2 7-2 10 1 3-3 7-3 10-1V4c-3-2-7-2-10 1v16"),
    Shield("M12 2L3 6v6c0 5 4 8 9 10 5-2 9-5 9-10V6zM8 12l3 3 5-6"),
    Trash("M3 6h18M8 6V3h8v3M6 6l1 15h10l1-15M10 10v7m4-7v7"),
    Headset("M3 13v-1a9 9 0 0 1 18 0v1M3 13h4v8H5a2 2 0 0 1-2-2zM21 13h-4v8h2a2 2 0 0 0 2-2z"),
    /**
     * The gear outline is a closed polygon of relative steps around a radius-4 hole centered at
     * (12,12).
     */
    Settings("M16 12a4 4 0 1 1-8 0a4 4 0 1 1 8 0ZM10 2l4 0 1 3 3 1 3-1 2 4-2 3 1 3-2 4-3-1-3 1-1 3-4 0-1-3-3-1-3 1-2-4 2-3-1-3 1-2 4 1 1-3Z"),
    Coupon("M3 5h18v5a2 2 0 0 0 0 4v5H3v-5a2 2 0 0 0 0-4zM12 7v2m0 2v2m0 2v2"),
    Copy("M10 8H18Q20 8 20 10V19Q20 21 18 21H10Q8 21 8 19V10Q8 8 10 8ZM16 8V3H3v13h5"),
    Ban("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18ZM6 6l12 12"),
}
