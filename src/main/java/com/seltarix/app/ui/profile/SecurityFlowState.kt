/*
 * Holds the Compose-observable state for one security flow, either changing the account phone or
 * closing the account. The action picks the starting step; sendCode obtains an SMS challenge,
 * advance verifies input and either moves to the next step or opens a confirmation, and confirm
 * submits the final change. Private tokens returned by each server call are passed into the next
 * call, so the calls must happen in that order. Every network call goes through request, which
 * sets busy, and most entry points return early while busy so calls and edits cannot overlap.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seltarix.app.auth.SmsSendState
import com.seltarix.app.auth.maskAuthPhone
import com.seltarix.app.network.ApiException
import com.seltarix.app.network.apiErrorMessage
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONException

/**
 * nowMillis defaults to a monotonic millisecond clock derived from nanoTime, so resend cooldowns
 * tracked by smsSends are unaffected by wall-clock changes.
 */
internal class SecurityFlowState(
    private val repository: ProfileSecurityRepository,
    private val originalPhone: String,
    val action: MemberSecurityAction,
    val maskedPhone: String = maskAuthPhone(originalPhone),
    nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    val smsSends: SmsSendState = SmsSendState(nowMillis),
) {
    // A phone change starts by verifying the current phone, while an account closure starts at the
    // cancellation notice.
    var step by mutableStateOf(
        when (action) {
            MemberSecurityAction.ChangePhone -> SecurityStep.VerifyOldPhone
            MemberSecurityAction.CloseAccount -> SecurityStep.CancellationNotice
        }
    )
        private set
    var newPhone by mutableStateOf("")
        private set
    var code by mutableStateOf("")
        private set
    var codeError by mutableStateOf<String?>(null)
        private set
    var phoneError by mutableStateOf<String?>(null)
        private set
    var acknowledged by mutableStateOf(false)
        private set
    var acknowledgementError by mutableStateOf<String?>(null)
        private set
    var actionError by mutableStateOf<String?>(null)
        private set
    val smsRecipient
        get() = if (step == SecurityStep.VerifyNewPhone) newPhone else originalPhone.takeUnless {
            maskAuthPhone(originalPhone) != maskedPhone
        } ?: maskedPhone
    var codeSent by mutableStateOf(false)
        private set
    var isLocalCodeDelivery by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var receiptPhone by mutableStateOf<String?>(null)
        private set
    var blockers by mutableStateOf<List<AccountCancellationBlocker>>(emptyList())
        private set
    var cancellationStatus by mutableStateOf<AccountCancellationStatus?>(null)
        private set
    var confirmation by mutableStateOf<SecurityConfirmation?>(null)
        private set

    // Server-issued values that link the steps: the current SMS challenge, the old-phone
    // verification, the cancellation eligibility token and the verified cancellation code.
    private var challenge: String? = null
    private var oldVerification: String? = null
    private var eligibility: String? = null
    private var cancellationVerification: String? = null

    fun changeCode(value: String) {
        if (busy || confirmation != null) return
        // Keeps digits only, capped at six, so "12-34 567" becomes "123456".
        val next = value.filter { it in '0'..'9' }.take(6)
        // Editing the code invalidates an already verified cancellation code.
        if (next != code && cancellationVerification != null) {
            cancellationVerification = null
            // Clearing the challenge as well means validateCode will ask for a fresh SMS before
            // the edited code can be verified.
            challenge = null
        }
        code = next
        codeError = null
    }

    fun changeNewPhone(value: String) {
        if (busy || step != SecurityStep.VerifyNewPhone || confirmation != null) return
        val next = value.filter { it in '0'..'9' }.take(11)
        // Returning early on an unchanged value keeps the current challenge. A real change resets
        // the SMS state because any sent code belongs to the previous number.
        if (next == newPhone) return
        newPhone = next
        phoneError = null
        resetSms()
    }

    fun changeAcknowledgement(value: Boolean) {
        if (busy || step != SecurityStep.CancellationNotice) return
        acknowledged = value
        acknowledgementError = null
    }

    // Returns true only when an SMS was sent. It returns false when busy, when a confirmation is
    // open, on a step without codes, on an invalid new phone, during a cooldown, or on failure.
    suspend fun sendCode(reportError: (String) -> Unit): Boolean {
        if (busy || confirmation != null) return false
        val purpose = when (step) {
            SecurityStep.VerifyOldPhone -> SecuritySmsPurpose.OldPhone
            SecurityStep.VerifyNewPhone -> if (validatePhone()) SecuritySmsPurpose.NewPhone else return false
            SecurityStep.VerifyCancellation -> SecuritySmsPurpose.Cancellation
            else -> return false
        }
        val recipient = smsRecipient
        // A positive remaining cooldown for this recipient blocks the request before any network
        // call.
        if (smsSends.feedback(smsSends.entry(recipient)).remainingSeconds > 0) return false
        return request(reportError, recipient = recipient) {
            // Only the token relevant to the purpose is sent; the others are passed as null.
            val sms = repository.sendSms(
                purpose = purpose,
                phone = if (purpose == SecuritySmsPurpose.NewPhone) newPhone else null,
                oldVerificationToken = if (purpose == SecuritySmsPurpose.NewPhone) oldVerification else null,
                eligibilityToken = if (purpose == SecuritySmsPurpose.Cancellation) eligibility else null,
            )
            // If the coroutine was cancelled during the call, this throws and the response is not
            // applied.
            coroutineContext.ensureActive()
            // The reset clears the old code and challenge first, so the new challenge must be
            // assigned after it.
            resetSms()
            cancellationVerification = null
            challenge = sms.challenge
            codeSent = true
            isLocalCodeDelivery = sms.isLocalCodeDelivery
            // Starts the recipient's cooldown using the server-provided resend delay.
            smsSends.sent(recipient, sms.resendAfterSeconds)
        }
    }

    suspend fun advance(reportError: (String) -> Unit) {
        if (busy || confirmation != null) return
        when (step) {
            SecurityStep.VerifyOldPhone -> verifyOldPhone(reportError)
            SecurityStep.VerifyNewPhone -> {
                // This step makes no server call; the new-phone code is checked by the server only
                // when confirm calls changePhone.
                if (validatePhone() && validateCode() != null) confirmation = SecurityConfirmation.PhoneChange
            }
            SecurityStep.VerifyCancellation -> verifyCancellation(reportError)
            // From the blocked step, advancing re-runs the eligibility check.
            SecurityStep.CancellationNotice, SecurityStep.CancellationBlocked -> checkEligibility(reportError)
            SecurityStep.PhoneChanged, SecurityStep.CancellationResult -> Unit
        }
    }

    private suspend fun verifyOldPhone(reportError: (String) -> Unit) {
        // validateCode sets codeError and yields null when no challenge exists or the code is not
        // six digits.
        val currentChallenge = validateCode() ?: return
        request(reportError) {
            val verification = repository.verifySms(SecuritySmsPurpose.OldPhone, currentChallenge, code)
            coroutineContext.ensureActive()
            oldVerification = verification
            resetSms()
            // The preceding resetSms ensures the new phone needs its own challenge and code.
            step = SecurityStep.VerifyNewPhone
        }
    }

    private suspend fun checkEligibility(reportError: (String) -> Unit) {
        // Closure cannot proceed until the notice is acknowledged; an error message is set
        // instead.
        if (!acknowledged) {
            acknowledgementError = "\u8bf7\u5148\u9605\u8bfb\u5e76\u786e\u8ba4\u6ce8\u9500\u987b\u77e5"
            return
        }
        request(reportError) {
            val eligibility = repository.checkCancellation()
            coroutineContext.ensureActive()
            when (eligibility) {
                is AccountCancellationEligibility.Blocked -> showBlockers(eligibility.blockers)
                is AccountCancellationEligibility.Eligible -> {
                    // Stale tokens, blockers and SMS state are cleared before storing the new
                    // eligibility token.
                    resetEligibility()
                    // The qualifier is needed because the local eligibility result shadows the
                    // property.
                    this@SecurityFlowState.eligibility = eligibility.token
                    step = SecurityStep.VerifyCancellation
                }
            }
        }
    }

    private suspend fun verifyCancellation(reportError: (String) -> Unit) {
        // A code that is already verified and not edited since skips the server and reopens the
        // confirmation, such as after dismissConfirmation.
        if (cancellationVerification != null) {
            confirmation = SecurityConfirmation.Cancellation
            return
        }
        val currentChallenge = validateCode() ?: return
        val currentEligibility = eligibility ?: return
        request(reportError) {
            val verification = repository.verifySms(
                purpose = SecuritySmsPurpose.Cancellation,
                challenge = currentChallenge,
                code = code,
                eligibilityToken = currentEligibility,
            )
            coroutineContext.ensureActive()
            cancellationVerification = verification
            confirmation = SecurityConfirmation.Cancellation
        }
    }

    // Tokens are kept, so the confirmation can be reopened without verifying again.
    fun dismissConfirmation() {
        if (busy) return
        confirmation = null
        actionError = null
    }

    suspend fun confirm(
        reportError: (String) -> Unit,
        onPhoneChanged: (PhoneChangeReceipt) -> Unit,
        onAccountCancelled: () -> Unit,
    ) {
        if (busy) return
        when (confirmation) {
            SecurityConfirmation.PhoneChange -> {
                // If either token is missing, nothing is submitted and no error is shown.
                val currentChallenge = challenge ?: return
                val currentVerification = oldVerification ?: return
                request(reportError) {
                    val receipt = repository.changePhone(currentVerification, currentChallenge, newPhone, code)
                    coroutineContext.ensureActive()
                    // The verification token, number and code are cleared before the step changes,
                    // and the callback runs last.
                    oldVerification = null
                    newPhone = ""
                    resetSms()
                    receiptPhone = receipt.maskedPhone
                    confirmation = null
                    step = SecurityStep.PhoneChanged
                    onPhoneChanged(receipt)
                }
            }
            SecurityConfirmation.Cancellation -> {
                val currentEligibility = eligibility ?: return
                val currentVerification = cancellationVerification ?: return
                request(reportError) {
                    val status = repository.submitCancellation(currentVerification, currentEligibility)
                    coroutineContext.ensureActive()
                    // Clears the eligibility and verification tokens so they cannot be submitted
                    // again.
                    resetEligibility()
                    confirmation = null
                    cancellationStatus = status
                    step = SecurityStep.CancellationResult
                    onAccountCancelled()
                }
            }
            null -> Unit
        }
    }

    // Returns true when the back action was handled inside the flow. While busy it is swallowed,
    // an open confirmation is dismissed, otherwise a step is undone; false lets the caller leave
    // the flow.
    fun backWithinFlow(): Boolean = when {
        busy -> true
        confirmation != null -> {
            dismissConfirmation()
            true
        }
        else -> returnToPreviousStep()
    }

    // Only the new-phone and cancellation steps have an earlier step. Stepping back discards the
    // tokens those steps depended on.
    private fun returnToPreviousStep(): Boolean = when (step) {
        SecurityStep.VerifyNewPhone -> {
            oldVerification = null
            newPhone = ""
            phoneError = null
            resetSms()
            step = SecurityStep.VerifyOldPhone
            true
        }
        SecurityStep.VerifyCancellation, SecurityStep.CancellationBlocked -> {
            resetEligibility()
            step = SecurityStep.CancellationNotice
            true
        }
        else -> false
    }

    private fun validatePhone(): Boolean {
        phoneError = when {
            !SecurityPhonePattern.matches(newPhone) ->
                "\u8bf7\u8f93\u5165\u6b63\u786e\u768411\u4f4d\u4e2d\u56fd\u5927\u9646\u624b\u673a\u53f7"
            // The same-number rule only applies when maskedPhone is derived from originalPhone.
            newPhone == originalPhone && maskAuthPhone(originalPhone) == maskedPhone ->
                "\u65b0\u624b\u673a\u53f7\u4e0d\u80fd\u4e0e\u539f\u624b\u673a\u53f7\u76f8\u540c"
            else -> null
        }
        return phoneError == null
    }

    private fun validateCode(): String? {
        codeError = when {
            challenge == null -> "\u8bf7\u5148\u83b7\u53d6\u9a8c\u8bc1\u7801"
            !SecurityCodePattern.matches(code) -> "\u8bf7\u8f93\u51656\u4f4d\u9a8c\u8bc1\u7801"
            else -> null
        }
        // Returns the challenge only when no code error was set.
        return challenge.takeIf { codeError == null }
    }

    private fun resetSms() {
        challenge = null
        code = ""
        codeError = null
        codeSent = false
        isLocalCodeDelivery = false
    }

    private fun resetEligibility() {
        eligibility = null
        cancellationVerification = null
        blockers = emptyList()
        resetSms()
    }

    // Tokens are cleared first, so moving to the blocked step leaves nothing that could be
    // verified or submitted.
    private fun showBlockers(blockers: List<AccountCancellationBlocker>) {
        resetEligibility()
        this.blockers = blockers
        step = SecurityStep.CancellationBlocked
    }

    // Runs the action while busy and routes a failure to the matching field or to reportError.
    private suspend fun request(
        reportError: (String) -> Unit,
        recipient: String? = null,
        action: suspend () -> Unit,
    ): Boolean {
        // busy stays true for the whole action and is cleared in finally whether it succeeds,
        // fails or is cancelled.
        busy = true
        actionError = null
        try {
            action()
            return true
        } catch (error: Exception) {
            // The catch also receives cancellation, so this rethrows when the coroutine is
            // cancelled instead of reporting it as an error.
            coroutineContext.ensureActive()
            // A network failure while sending an SMS goes to smsSends first; when it returns true
            // the failure is handled there and no message is shown.
            if (recipient != null && error is IOException && smsSends.failed(recipient, error)) return false
            val apiError = error as? ApiException
            val message = if (error is UnknownCancellationResult) {
                "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u6ce8\u9500\u7ed3\u679c\uff0c\u8bf7\u91cd\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d\u67e5\u8be2\u3002"
            } else {
                apiErrorMessage(error)
            }
            when {
                // Errors tied to an input close the confirmation and show the message beside the
                // phone or code field.
                apiError?.code in PhoneInputErrors -> {
                    confirmation = null
                    phoneError = message
                }
                apiError?.code in CodeInputErrors -> {
                    confirmation = null
                    codeError = message
                }
                // The challenge is dropped so a new SMS must be requested.
                apiError?.code == "SECURITY_CODE_UNAVAILABLE" -> {
                    confirmation = null
                    challenge = null
                    codeError = message
                }
                // An expired flow goes back one step, discarding its tokens, and reports the
                // message.
                apiError?.code == "SECURITY_FLOW_EXPIRED" -> {
                    confirmation = null
                    returnToPreviousStep()
                    reportError(message)
                }
                apiError?.code == "CANCELLATION_BLOCKED" -> {
                    confirmation = null
                    // Malformed blocker details are treated as absent, so the generic message path
                    // is taken.
                    val decoded = try {
                        apiError.details?.readCancellationBlockers()
                    } catch (_: JSONException) {
                        null
                    }
                    // Blockers are shown only in the closure flow; otherwise the message is
                    // reported, and the closure flow first steps back.
                    if (decoded != null && this.action == MemberSecurityAction.CloseAccount) {
                        showBlockers(decoded)
                    } else {
                        if (this.action == MemberSecurityAction.CloseAccount) returnToPreviousStep()
                        reportError(message)
                    }
                }
                // With a confirmation still open, the message is shown in actionError so the
                // dialog stays visible.
                confirmation != null -> actionError = message
                else -> reportError(message)
            }
            return false
        } finally {
            busy = false
        }
    }
}
