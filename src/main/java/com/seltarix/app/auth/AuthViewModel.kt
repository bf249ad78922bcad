/*
 * Drives the phone-code sign-in and registration screens and the signed-in state shown to Compose.
 * A single AuthFlow value holds the form. The update helpers and actions change it only when it is
 * at the expected step and not loading. launchRequest runs each network call and writes back
 * copies of the flow taken before loading, so any outcome clears the spinner. finish stores
 * credentials in ApiSession and sets completedTarget, which consumeSuccess hands out once. A
 * collector on the session token keeps signedInPhone in step with the stored session.
 * clearLocalSession cancels jobs before wiping state.
 */
package com.seltarix.app.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seltarix.app.UserGender
import com.seltarix.app.network.ApiClient
import com.seltarix.app.network.ApiException
import com.seltarix.app.network.ApiSession
import com.seltarix.app.network.SessionFailure
import com.seltarix.app.network.apiErrorMessage
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Eleven digits: a 1, then 3–9, then nine more. For example, 13812345678 matches and 12812345678
 * does not.
 */
internal val MainlandPhone = Regex("1[3-9][0-9]{9}")
internal val InviteCode = Regex("[A-Za-z0-9]{4,16}")
/**
 * Server error codes that mark the code field itself as invalid on the code step.
 */
internal val CodeInputErrors = setOf(
    "INVALID_SMS_CODE",
    "INCORRECT_SMS_CODE",
    "SMS_CODE_EXPIRED",
    "LOG_CODE_UNAVAILABLE"
)

/**
 * Keeps the first three and last four characters; for example, 13812345678 becomes 138****5678.
 */
fun maskAuthPhone(phone: String): String = "${phone.take(3)}****${phone.takeLast(4)}"

internal class AuthViewModel(
  api: ApiClient,
  private val session: ApiSession,
  nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
  val smsSends: SmsSendState = SmsSendState(nowMillis),
) : ViewModel() {
  private val repository = AuthRepository(api)
  private var requestJob: Job? = null
  private var agreementJob: Job? = null
  private var sessionCheckJob: Job? = null
  private var registrationToken: String? = null
  val sessionInvalidated: StateFlow<SessionFailure?> = session.invalidated
  var signedInPhone by mutableStateOf(session.current()?.phone)
    private set
  var flow by mutableStateOf<AuthFlow?>(null)
    private set
  var completedTarget by mutableStateOf<AuthTarget?>(null)
    private set
  var smsSent by mutableStateOf(false)
    private set
  var logoutRevocationFailed by mutableStateOf(false)
    private set
  var agreement by mutableStateOf<AuthAgreement?>(null)
    private set

  init {
    viewModelScope.launch {
      session.token.collect { storedToken ->
        val current = session.current()
        // Skips emissions that no longer match the stored session, so a stale token value cannot
        // overwrite newer state.
        if (current?.token != storedToken) return@collect
        if (current != null) {
          current.phone?.let { signedInPhone = it }
        } else if (signedInPhone != null) {
          signedInPhone = null
          if (completedTarget != null) {
            completedTarget = null
            flow = null
          }
        }
      }
    }
  }

  fun start(target: AuthTarget) {
    // Ignored while signed in or while a flow is already open, so repeated calls do not reset
    // progress.
    if (signedInPhone == null && flow == null) flow = AuthFlow(target = target)
  }

  fun updatePhone(value: String) = update(AuthStep.Phone) {
    val phone = value.filter { c -> c in '0'..'9' }.take(11)
    it.copy(
      phone = phone,
      codeDelivery = it.codeDelivery.takeIf { _ -> phone == it.phone },
      fieldError = null,
      fieldInvalid = false,
    )
  }

  fun updateConsent(value: Boolean) = update(AuthStep.Phone) { it.copy(consent = value, errorMessage = null) }
  fun updateCode(value: String) = update(AuthStep.Code) {
    // Input is cut to the delivery's code length; for example, six digits when codeLength is 6.
    it.copy(code = value.filter { c -> c in '0'..'9' }.take(it.codeLength), fieldError = null, fieldInvalid = false)
  }

  fun updateInviteCode(value: String) = update(AuthStep.Register) {
    it.copy(inviteCode = value.take(16), fieldError = null, fieldInvalid = false, nicknameInvalid = false)
  }

  fun updateNickname(value: String) = update(AuthStep.Register) {
    // Input longer than 16 characters is rejected whole, and the previous nickname stays.
    if (value.length > 16) it else it.copy(nickname = value, fieldError = null, fieldInvalid = false, nicknameInvalid = false)
  }

  fun updateGender(value: UserGender) = update(AuthStep.Register) {
    it.copy(gender = value, fieldError = null, fieldInvalid = false, nicknameInvalid = false)
  }

  fun sendCode() {
    val current = activeFlow(AuthStep.Phone) ?: return
    when {
      !MainlandPhone.matches(current.phone) -> flow = current.copy(
        fieldError = "请输入正确的 11 位中国大陆手机号",
        fieldInvalid = true,
      )
      !current.consent -> flow = current.copy(errorMessage = "请先阅读并同意用户服务协议和隐私政策")
      else -> requestCode(current)
    }
  }

  fun resendCode() {
    activeFlow(AuthStep.Code)?.let(::requestCode)
  }

  private fun requestCode(current: AuthFlow) {
    // Nothing is sent while the send tracker still reports a cooldown for this number.
    if (smsSends.feedback(smsSends.entry(current.phone)).remainingSeconds > 0) return
    launchRequest(current) {
      val delivery = try {
        repository.sendCode(current.phone, current.consent)
      } catch (error: IOException) {
        ensureActive()
        // Errors the send tracker does not take are handled by launchRequest.
        if (!smsSends.failed(current.phone, error)) throw error
        // current was captured before loading was set, so copying it also turns loading back off
        // and keeps the phone step.
        flow = current.copy(fieldError = null, fieldInvalid = false)
        return@launchRequest
      }
      ensureActive()
      // Recorded only after ensureActive, so a cancelled send does not start a cooldown.
      smsSends.sent(current.phone, delivery.resendAfterSeconds)
      flow = current.copy(
        step = AuthStep.Code,
        codeDelivery = delivery,
        code = "",
        fieldError = null,
        fieldInvalid = false,
      )
      // Only real SMS deliveries raise the one-shot flag that consumeSmsSent reads.
      smsSent = delivery.channel == AuthCodeChannel.Sms
    }
  }

  fun consumeSmsSent(): Boolean = smsSent.also { smsSent = false }

  fun verifyCode() {
    val current = activeFlow(AuthStep.Code) ?: return
    // For example, with codeLength 6 the code "1234" shows the length error without calling the
    // server.
    if (current.code.length != current.codeLength) {
      flow = current.copy(fieldError = "请输入 ${current.codeLength} 位${current.codeLabel}", fieldInvalid = true)
      return
    }
    launchRequest(current) {
      val result = repository.verifyCode(current.phone, current.code)
      ensureActive()
      when (result) {
        is AuthVerification.SignedIn -> finish(current, result)
        is AuthVerification.RegistrationRequired -> {
          // Kept outside the flow; register needs it, and back and finish drop it.
          registrationToken = result.token
          flow = current.copy(step = AuthStep.Register, code = "", fieldError = null, fieldInvalid = false)
        }
      }
    }
  }

  fun register(inviteEnabled: Boolean) {
    val current = activeFlow(AuthStep.Register) ?: return
    // Without a token from verification there is nothing to register with, so the call does
    // nothing.
    val token = registrationToken ?: return
    // With invites disabled the field is ignored even if filled; an empty invite is allowed.
    val invite = if (inviteEnabled) current.inviteCode.trim() else null
    if (!invite.isNullOrEmpty() && !InviteCode.matches(invite)) {
      flow = current.copy(fieldError = "请输入 4–16 位字母或数字邀请码，或留空", fieldInvalid = true); return
    }
    launchRequest(current) {
      try {
        val result = repository.register(token, invite, current.nickname.trim(), current.gender)
        ensureActive()
        finish(current, result)
      } catch (error: ApiException) {
        // Any other failure is rethrown to launchRequest's general handling.
        if (error.status != 400 || error.code != "INVALID_REGISTRATION_TOKEN") throw error
        ensureActive()
        // Reset only the registration fields; phone and consent are kept.
        registrationToken = null
        flow = current.copy(
          step = AuthStep.Code,
          inviteCode = "",
          nickname = "",
          gender = UserGender.Unknown,
          fieldError = error.message,
          fieldInvalid = false,
          nicknameInvalid = false,
        )
      }
    }
  }

  fun back() {
    val current = flow
    // Once sign-in has completed, back is ignored until consumeSuccess clears the flow.
    if (current == null || completedTarget != null) return
    requestJob?.cancel()
    smsSent = false
    closeAgreement()
    registrationToken = null
    flow = when (current.step) {
      AuthStep.Phone -> null
      AuthStep.Code -> current.copy(step = AuthStep.Phone, code = "", loading = false, fieldError = null, fieldInvalid = false)
      // The registration token was dropped above, so the user must request a new code before
      // registering.
      AuthStep.Register -> current.copy(
        step = AuthStep.Code,
        inviteCode = "",
        nickname = "",
        gender = UserGender.Unknown,
        loading = false,
        fieldError = "请重新获取验证码后继续。",
        fieldInvalid = false,
        nicknameInvalid = false,
      )
    }
  }

  fun openAgreement(title: String) {
    agreementJob?.cancel()
    agreement = AuthAgreement(title)
    // The title-only agreement shows first. The earlier load was cancelled, so its result cannot
    // replace this one.
    agreementJob = viewModelScope.launch {
      try {
        val body = repository.document(title)
        ensureActive()
        agreement = body?.let { AuthAgreement(title, it) }
          ?: AuthAgreement(title = title, error = "暂时无法获取协议内容。")
      } catch (error: Exception) {
        val message = error.apiErrorMessage()
        // A load cancelled by closeAgreement or by a newer open stops here without writing.
        ensureActive()
        agreement = AuthAgreement(title = title, error = message)
      }
    }
  }

  fun closeAgreement() { agreementJob?.cancel(); agreement = null }

  fun confirmSessionOnForeground() {
    // Runs only when a session is stored, and never alongside a check that is still running.
    if (session.current() == null || sessionCheckJob?.isActive == true) return
    sessionCheckJob = viewModelScope.launch {
      try {
        repository.confirmSession()
      } catch (error: Exception) {
        error.apiErrorMessage()
      }
    }
  }

  fun consumeSessionInvalidation(): SessionFailure? = session.consumeInvalidation()
  fun consumeLogoutRevocationFailure(): Boolean =
    logoutRevocationFailed.also { logoutRevocationFailed = false }

  fun signOut() {
    val credentials = session.current() ?: return
    // Local state is cleared before the server call, so the app is signed out even if revocation
    // fails.
    clearLocalSession()
    val logoutGeneration = session.requestSession().generation
    viewModelScope.launch {
      try {
        repository.signOut(credentials.token, credentials.refreshToken)
      } catch (error: Exception) {
        if (error is CancellationException) throw error
        ensureActive()
        session.ensureCurrent(logoutGeneration)
        // A 401 AUTH_REQUIRED means the token was already unusable, so it is not reported as a
        // failed revocation.
        val stale = error is ApiException && error.status == 401 && error.code == "AUTH_REQUIRED"
        if (!stale) logoutRevocationFailed = true
      }
    }
  }
  fun updateBoundPhone(phone: String) {
    // Applies only while signed in with a stored token.
    if (signedInPhone == null || session.token.value == null) return
    session.updatePhone(phone)
    signedInPhone = phone
  }

  fun clearLocalSession() {
    // Jobs are cancelled first so their completions cannot write into the reset state.
    requestJob?.cancel()
    sessionCheckJob?.cancel()
    closeAgreement()
    signedInPhone = null
    flow = null
    completedTarget = null
    smsSent = false
    logoutRevocationFailed = false
    registrationToken = null
    session.clear()
  }

  fun consumeSuccess(): AuthTarget? {
    val target = completedTarget ?: return null
    completedTarget = null
    flow = null
    // Drop the result if the session was cleared before it was consumed.
    return target.takeIf { session.token.value != null }
  }

  private fun finish(current: AuthFlow, signedIn: AuthVerification.SignedIn) {
    // Credentials are stored before completedTarget is set, so consumeSuccess finds a token.
    session.set(signedIn.token, signedIn.refreshToken, signedIn.phone)
    logoutRevocationFailed = false
    signedInPhone = signedIn.phone
    completedTarget = current.target
    registrationToken = null
    // loading stays true, so the form takes no edits until consumeSuccess clears the flow.
    flow = current.copy(code = "", inviteCode = "", loading = true, fieldError = null, fieldInvalid = false)
  }

  // Returns null while loading, which blocks double submits and edits during a request.
  private fun activeFlow(step: AuthStep): AuthFlow? = flow?.takeIf { it.step == step && !it.loading }
  private fun update(step: AuthStep, transform: (AuthFlow) -> AuthFlow) {
    activeFlow(step)?.let { flow = transform(it) }
  }

  private fun launchRequest(current: AuthFlow, request: suspend CoroutineScope.() -> Unit) {
    // current itself keeps loading false, so the handlers can restore it when the request ends.
    flow = current.copy(loading = true, fieldError = null, fieldInvalid = false, nicknameInvalid = false, errorMessage = null)
    requestJob = viewModelScope.launch {
      try {
        request()
      } catch (error: Exception) {
        val message = error.apiErrorMessage()
        // A request cancelled by back or clearLocalSession stops here without touching the flow.
        ensureActive()
        val code = (error as? ApiException)?.code
        // Which codes mark the input invalid depends on the step; for example, SMS_CODE_EXPIRED on
        // the code step sets fieldInvalid.
        val fieldInvalid = when (current.step) {
        AuthStep.Phone -> code == "INVALID_PHONE"
        AuthStep.Code -> code in CodeInputErrors
        AuthStep.Register -> code == "INVALID_INVITE_CODE"
      }
        // A consent error is shown as the general message rather than under the phone field.
        flow = if (current.step == AuthStep.Phone && code == "CONSENT_REQUIRED") {
          current.copy(fieldError = null, fieldInvalid = false, errorMessage = message)
        } else {
          current.copy(
          fieldError = message,
          fieldInvalid = fieldInvalid,
          nicknameInvalid = current.step == AuthStep.Register && code == "INVALID_NICKNAME",
        )
      }
      }
    }
  }

}
