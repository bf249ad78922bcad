/*
 * Exception subclass that sets no message or cause of its own.
 */
package com.seltarix.app.ui.profile

internal class UnknownCancellationResult : Exception()
