/*
 * Declares an empty class with no members, constructor arguments or behavior.
 */
package com.seltarix.app.ui

class AuthScreenKtExternalSyntheticBackport0
