package com.seltarix.app.ui

/**
 * Private, so only this file can pick which dialog kind is shown.
 */
private enum class DebugDialog { Error, Confirm }
