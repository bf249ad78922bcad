package com.seltarix.app.ui

/**
 * Private set of preview kinds that only this file can select from.
 */
private enum class DebugPreview { Feedback, PhoneWidth, Exceptions }
