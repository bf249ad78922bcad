/*
 * Destinations opened after sign-in; consumeSuccess hands one back once.
 */
package com.seltarix.app.auth

enum class AuthTarget {
    Home,
    Parse,
    Orders,
    Profile,
    Messages,
    Income,
    Withdraw,
    Destination
}
