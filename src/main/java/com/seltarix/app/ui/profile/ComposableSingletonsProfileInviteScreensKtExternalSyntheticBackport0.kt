/*
 * Declares an empty class in this package, with no members or behaviour.
 */
package com.seltarix.app.ui.profile

class `ComposableSingletons$ProfileInviteScreensKt$$ExternalSyntheticBackport0`
