/*
 * Maps API gender strings to enum entries that carry display labels.
 */
package com.seltarix.app

enum class UserGender(val apiValue: String, val label: String) {
    Male("male", "男"),
    Female("female", "女"),
    Unknown("unknown", "未设置");

    companion object {
        fun fromApi(value: String): UserGender {
            // Matching is exact and case-sensitive, so "MALE" yields Unknown.
            return entries.firstOrNull { it.apiValue == value } ?: Unknown
        }
    }
}
