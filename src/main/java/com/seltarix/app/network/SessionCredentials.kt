package com.seltarix.app.network

/** 会话凭证：令牌、刷新令牌与手机号。 */
class SessionCredentials(
    val token: String,
    val refreshToken: String?,
    val phone: String?,
)
