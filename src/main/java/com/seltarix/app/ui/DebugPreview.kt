package com.seltarix.app.ui

/**
 * Set of preview kinds that DebugScreen selects from.
 */
internal enum class DebugPreview { Feedback, PhoneWidth, Exceptions }
