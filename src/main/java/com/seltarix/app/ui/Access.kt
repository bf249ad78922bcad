/*
 * Defines three access outcomes: allowed, login required, or unavailable.
 */
package com.seltarix.app.ui

internal enum class Access { Allowed, LoginRequired, Unavailable }
