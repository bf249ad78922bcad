package com.seltarix.app.debug

/** Returns true on the fifth tap when each tap follows the previous one within two seconds. */
internal class DebugLogoTaps {
    private var tapCount = 0
    private var lastTap: Long? = null
    fun tap(nowMillis: Long): Boolean {
        // A tap before the previous one, or more than 2000 ms after it, restarts the count at 1.
        tapCount = if (lastTap != null && nowMillis - lastTap!! in 0..2_000) tapCount + 1 else 1
        lastTap = nowMillis
        if (tapCount < 5) return false
        // Resets after a match, so the next trigger needs five fresh taps.
        tapCount = 0
        lastTap = null
        return true
    }
}
