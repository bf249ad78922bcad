/*
 * Always throws IllegalStateException naming the given screen; its Nothing return type fits any
 * expression.
 */
package com.seltarix.app.ui

object UnknownScreenProvider : (Any?) -> Nothing {
    override fun invoke(screen: Any?): Nothing = error("Unknown screen $screen")
}
