/*
 * Routes authentication challenges to registered authenticators and reports how each one ends.
 * submitChallenge puts a MethodInfo on an unbounded channel, and a single collector started in
 * init takes them one at a time. For each challenge it checks that the binding id is registered,
 * reads the JWT claims and applies a deadline of exp minus iat seconds. It then asks the event
 * callback to pick an authenticator and dispatches the challenge to it. Results are sent to
 * events, and account status is updated through AuthStateBridge. Failures become CHALLENGE_FAILED
 * notifications that carry the claim details collected in the shared challengeExtras bundle.
 */
package auth.binding

import android.app.Notification
import android.os.Bundle
import app.auth.ClaimName
import app.auth.JsonOptions
import app.auth.JwtParsers
import app.auth.UserMediation
import app.auth.getJson
import app.auth.requireClaim
import auth.events.AuthStateBridge
import devices.error.ErrorCode
import event.EventType
import io.jsonwebtoken.Claims
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import logging.AppLogger
import result.Outcome
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * AuthenticatorBindingManager is a singleton object responsible for managing
 * authentication binding operations.
 */
object AuthenticatorBindingManager {
    /**
     * Keyed by MethodInfo.bindingId; handleBinding rejects any challenge whose binding id has no
     * entry here.
     */
    private val bindings = ConcurrentHashMap<String, AuthenticatorBinding>()

    /**
     * Shared across challenges: it is cleared before each one, filled by handleChallenge, and
     * copied into every failure event by sendChallengeEvent.
     */
    private val challengeExtras: Bundle = Bundle()
    /**
     * Unlimited capacity, so trySend in submitChallenge neither suspends nor drops a challenge for
     * lack of room.
     */
    private val challengeQueue = Channel<MethodInfo>(Channel.UNLIMITED)

    /**
     * Runs the challenge collector and the result emissions on the IO dispatcher.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * No replay, so a collector of events only sees outcomes emitted after it subscribed.
     */
    private val mutableEvents = MutableSharedFlow<Outcome>()
    val events: SharedFlow<Outcome> = mutableEvents.asSharedFlow()

    /**
     * Challenges waiting for BindingService to hand them on.
     */
    val pendingNotifications: MutableList<MethodInfo> = CopyOnWriteArrayList()

    /**
     * Stays -1 until setNotification is called.
     */
    private var statusCode = -1

    private var notification: Notification? = null

    /**
     * A single collector handles challenges strictly in submission order; one with an empty
     * challengeRequest is skipped without any event.
     */
    init {
        challengeQueue.receiveAsFlow()
            .onEach { methodInfo ->
                if (methodInfo.challengeRequest.isEmpty()) return@onEach
                try {
                    // Clearing first keeps extras from the previous challenge out of this
                    // challenge's failure events.
                    challengeExtras.clear()
                    handleBinding(methodInfo)
                } catch (e: Throwable) {
                    // Any throwable is caught here, including the cancellation raised when
                    // withTimeout expires, so the collector keeps running and the failure becomes
                    // an "OTHER" event.
                    reportError(e)
                }
            }
            .launchIn(scope)
    }

    /**
     * Returns a list of all active MethodInfo bindings.
     */
    fun getActiveBindings(): List<MethodInfo?> = bindings
        .filter { (_, binding) -> binding.activationState == ActivationState.ACTIVE }
        .map { (_, binding) -> binding.methodInfo }

    /**
     * Registers the binding under its method's binding id.
     */
    fun register(binding: AuthenticatorBinding) {
        // A later binding with the same id replaces the earlier one.
        bindings[binding.methodInfo.bindingId] = binding
    }

    /**
     * Takes a challenge in; it is handled asynchronously.
     */
    fun submitChallenge(methodInfo: MethodInfo) {
        // The result of trySend is not checked; processing happens later on the collector.
        challengeQueue.trySend(methodInfo)
    }

    /**
     * Hands in the notification BindingService posts in the foreground; the status code is its id.
     */
    fun setNotification(notification: Notification?, statusCode: Int) {
        this.notification = notification
        this.statusCode = statusCode
    }

    fun getStatusCode(): Int = statusCode

    fun getNotification(): Notification? = notification

    private fun reportError(e: Throwable) {
        // Logged with an empty message; the throwable carries the detail.
        AppLogger.info("AuthenticatorBindingManager", "", e)
        // An IOException is reported as NETWORK_ERROR and anything else as OTHER.
        sendChallengeEvent(
            e.message,
            when (e) {
                is IOException -> "NETWORK_ERROR"
                else -> "OTHER"
            }
        )
    }

    /**
     * Builds a fresh bundle per event and adds challengeExtras last, so an extra with the same key
     * would override the message or error id.
     */
    private fun sendChallengeEvent(message: String?, errorId: String) {
        AuthStateBridge.notifyStateChanged(
            EventType.CHALLENGE_FAILED, Bundle().apply {
                putString("CHALLENGE_EVENT_MSG", message)
                putString("EXTRA_ERROR_ID", errorId)
                putAll(challengeExtras)
            }
        )
    }

    private suspend fun handleBinding(methodInfo: MethodInfo) {
        // The binding must be registered before its challenge arrives.
        if (!bindings.containsKey(methodInfo.bindingId)) {
            throw IllegalArgumentException("Unknown binding ${methodInfo.bindingId}")
        }

        // The signature is removed before parsing, and the result is read with parseClaimsJwt,
        // which takes a JWT with no signature.
        val jwt = JwtParsers.stripSignature(methodInfo.challengeRequest)
        val claims: Claims = JwtParsers.createParser().parseClaimsJwt(jwt).body
        val methodType = claims.requireClaim(ClaimName.METHOD_TYPE.value)
        // The challenge's method type claim must equal the label of the binding's method type.
        if (methodType != methodInfo.methodType.label) {
            throw IllegalArgumentException(
                "Mismatch method types"
            )
        }

        // A missing iat or exp becomes -1, which makes the check below fail.
        val iat = claims.get(ClaimName.IAT.value, Int::class.javaObjectType)?.toLong() ?: -1L
        val exp = claims.get(ClaimName.EXP.value, Int::class.javaObjectType)?.toLong() ?: -1L
        val timeToLive = exp - iat
        // For example, iat=1000 and exp=1300 give a TTL of 300 and a timeout of 300000 ms. A
        // missing exp gives -1 - 1000 = -1001, so the challenge is only logged.
        val isValidChallenge = iat >= 0L && timeToLive >= 0L

        if (isValidChallenge) {
            // If handleChallenge takes longer than the TTL, the resulting cancellation is caught
            // by the collector and reported.
            withTimeout(TimeUnit.SECONDS.toMillis(timeToLive)) {
                handleChallenge(methodInfo, claims)
            }
        } else {
            AppLogger.warn(tag = "AuthenticatorBindingManager", log = "Unhandled challenge event. Invalid iat or exp")
        }
    }

    private suspend fun handleChallenge(methodInfo: MethodInfo, claims: Claims) {
        val requestReferrer = claims.get(ClaimName.REQUEST_REFERRER.value, String::class.java)
            .orEmpty()
        val orgId = claims.get(ClaimName.ORG_ID.value, String::class.java)
        challengeExtras.putString("CHALLENGE_ORG_ID", orgId)
        val userId = claims.get(ClaimName.USER_ID.value, String::class.java)

        // An explicit login hint on the MethodInfo takes precedence over the claim, and the
        // empty-string fallback keeps it out of the extras.
        val loginHint = methodInfo.loginHint
            ?: claims.get(ClaimName.LOGIN_HINT.value, String::class.java)
            ?: ""
        val iat = claims.get(ClaimName.IAT.value, Int::class.javaObjectType)?.toLong() ?: -1L
        val userMediation = claims.get(ClaimName.USER_MEDIATION_CHALLENGE.value, String::class.java)
        val methodEnrollmentId = claims.get(ClaimName.METHOD_ENROLLMENT_ID.value, String::class.java)

        val appInstanceName: String =
            claims.get(ClaimName.APP_INSTANCE_NAME.value, String::class.java)
                ?: "Unknown"
        challengeExtras.putString("CHALLENGE_APP_INSTANCE_NAME", appInstanceName)
        val transactionId = claims.get(ClaimName.TRANSACTION_ID.value, String::class.java)
        challengeExtras.putString(
            "CHALLENGE_TX_ID",
            transactionId
        )
        challengeExtras.putString("EXTRA_BINDING_ID", methodInfo.bindingId)
        if (loginHint.isNotBlank()) {
            challengeExtras.putString(
                "CHALLENGE_LOGIN_HINT",
                loginHint
            )
        }
        if (requestReferrer.isNotBlank()) {
            challengeExtras.putString(
                "CHALLENGE_REQUEST_REFERRER",
                requestReferrer
            )
        }

        if (methodInfo.requestOrigin.isNotBlank()) {
            challengeExtras.putString("EXTRA_SUSPICIOUS_SITE", methodInfo.requestOrigin)
        }
        // Stricter than the validity check above: an iat of 0 passes validation but is not added
        // to the extras.
        if (iat > 0L) {
            challengeExtras.putLong("EXTRA_ISSUED_AT_TIME_IN_SECONDS", iat)
        }

        val eventCallback = AuthStateBridge.getEventCallback()
        val signals = parseDeviceSignals(claims)
        // A null result means no authenticator was found or selected, and handling then depends on
        // the user-mediation claim.
        val authenticator = eventCallback.selectAuthenticator(orgId, userId, methodEnrollmentId, signals)

        if (authenticator != null) {
            val deviceAttestation = claims[ClaimName.DEVICE_ATTESTATION.value] as String?
            authenticator.dispatchChallenge(methodInfo, deviceAttestation, claims).subscribe { result ->
                scope.launch { mutableEvents.emit(result) }
                // the authenticator's key under which the account status is kept
                val lifecyclePrefKey = authenticator.getName()
                // On success, the account status kept under the authenticator's name is cleared
                // and CHALLENGE_SUCCESSFUL is sent with the transaction id.
                if (result is Outcome.Success) {
                    if (lifecyclePrefKey != null) {
                        AuthStateBridge.getRepositoryManager().clearAccountStatus(lifecyclePrefKey)
                    } else {
                        AppLogger.warn(
                            "AuthenticatorBindingManager",
                            "Can't clear account status due to missing lifecycle pref key"
                        )
                    }
                    AuthStateBridge.notifyStateChanged(
                        EventType.CHALLENGE_SUCCESSFUL, Bundle().apply {
                            putString("CHALLENGE_TX_ID", transactionId)
                        }
                    )
                } else if (result is Outcome.Failure) {
                    // On failure, a device state derived from the error is stored only when both
                    // it and the authenticator's name are present.
                    val status = result.errorResponse.toDeviceState()
                    if (lifecyclePrefKey != null && status != null) {
                        AuthStateBridge.getRepositoryManager().setAccountStatus(lifecyclePrefKey, status)
                    } else {
                        AppLogger.warn(
                            "AuthenticatorBindingManager",
                            "Can't set account status due to missing lifecycle pref key"
                        )
                    }
                    // The invalid-origin error code is reported as PHISHING_ATTEMPT_DETECTED;
                    // other errors are classed by whether their exception is an IOException.
                    if (result.errorResponse.errorCode == ErrorCode.INVALID_ORIGIN_HEADER.code) {
                        sendChallengeEvent(result.errorResponse.toString(), "PHISHING_ATTEMPT_DETECTED")
                    } else {
                        sendChallengeEvent(
                            result.errorResponse.toString(),
                            if (result.errorResponse.exception is IOException) "NETWORK_ERROR" else "OTHER"
                        )
                    }
                }
            }
        } else {
            // A missing mediation claim counts as NONE, which is reported as an invalid request
            // rather than a missing authenticator.
            val mediation = userMediation?.let { UserMediation.parse(it) } ?: UserMediation.NONE
            when (mediation) {
                UserMediation.REQUIRED, UserMediation.OPTIONAL -> {
                    sendChallengeEvent("No authenticator found or selected: $orgId", "AUTHENTICATOR_NOT_FOUND")
                    AppLogger.warn(
                        "AuthenticatorBindingManager",
                        "Challenge failed. No authenticator found or selected orgID: $orgId"
                    )
                }
                UserMediation.NONE -> sendChallengeEvent("Invalid challenge request: $orgId", "OTHER")
            }
        }
    }

    /**
     * Reads the device-signals claim as a JSON array of strings, so ["a","b"] yields a list of "a"
     * and "b".
     */
    private fun parseDeviceSignals(claims: Claims): List<String> {
        var signals: List<String> = emptyList()
        val signalsRequest = claims.get(ClaimName.DEVICE_SIGNALS_REQUEST.value)
        if (signalsRequest != null) {
            try {
                val requestJson = signalsRequest.toString()
                // Lenient parsing accepts input that strict JSON parsing would reject.
                val json = Json(getJson(), JsonOptions(isLenient = true))
                val jsonElement = json.parseToJsonElement(requestJson)
                signals = json.decodeFromJsonElement<Array<String>>(jsonElement).toList()
            } catch (e: SerializationException) {
                // a malformed request yields no signals
            }
        }
        // The list is empty when the claim is absent or cannot be decoded as a string array.
        return signals
    }
}
