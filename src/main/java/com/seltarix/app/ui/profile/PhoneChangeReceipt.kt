/*
 * Holds a phone number with its masked form; as a plain class, it compares by reference.
 */
package com.seltarix.app.ui.profile

class PhoneChangeReceipt(
    val phone: String,
    val maskedPhone: String
)
