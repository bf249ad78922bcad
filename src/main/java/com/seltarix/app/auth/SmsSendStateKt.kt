package com.seltarix.app.auth

/** Formats a remaining duration in hours, minutes and seconds for SMS limit messages. */
internal fun smsDuration(seconds: Int): String {
    return buildString {
        // Zero units are skipped; 3725 gives 1小时2分钟5秒, and 0 gives an empty string.
        val hours = seconds / 3_600
        val minutes = seconds % 3_600 / 60
        val restSeconds = seconds % 60
        if (hours > 0) append("${hours}小时")
        if (minutes > 0) append("${minutes}分钟")
        if (restSeconds > 0) append("${restSeconds}秒")
    }
}
