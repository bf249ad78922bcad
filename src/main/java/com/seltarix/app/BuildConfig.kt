package com.seltarix.app

/** What AGP would generate; this Maven build is the debug build. */
object BuildConfig {
    /**
     * Always true, so every check on DEBUG takes its debug branch in this build.
     */
    const val DEBUG: Boolean = true
}
