package com.seltarix.app.network

/** 会话失效的原因。 */
enum class SessionFailure { Expired, Replaced, AccountDisabled }
