/*
 * Drives the binding manager end to end under Robolectric, with the test acting as the app. Before
 * each test, setUp installs a silent logger, an EventCallback that records its arguments and
 * returns the authenticator unless answer is null, a RepositoryManager that records status calls,
 * and a state listener. Each test registers a binding under a fresh UUID, submits an unsigned push
 * JWT, and then polls the blocking queues for what the listener, selector and repository saw.
 * Polling uses a timeout, so an event that never arrives ends the test with an error instead of a
 * hang.
 */
package auth.binding

import android.os.Bundle
import auth.events.AuthStateBridge
import com.okta.devices.api.log.DeviceLog
import device.challenge.method.ChallengeMethod
import device.challenge.method.EntityStatus
import device.challenge.method.RepositoryManager
import devices.error.ErrorResponse
import event.EventCallback
import event.EventType
import io.jsonwebtoken.Jwts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import result.Callback
import result.Outcome
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** An unsigned challenge JWT, issued now and expiring in five minutes. */
fun unsignedChallenge(claims: Map<String, Any>): String {
    // Epoch seconds. The caller's claims are added last, so they override iat or exp; for example,
    // passing "exp" to now - 1 yields an already expired token.
    val now = System.currentTimeMillis() / 1000
    return Jwts.builder()
        .setClaims(mapOf("iat" to now, "exp" to now + 300) + claims)
        .compact()
}

/**
 * Wraps a fixed ErrorResponse as a failed Outcome, so a test can choose the error the
 * authenticator returns.
 */
fun failure(errorResponse: ErrorResponse): Outcome = object : Outcome.Failure() {
    override fun getErrorResponse() = errorResponse
}

/** Plays the app: its logger, EventCallback, RepositoryManager, listener and authenticator. */
@RunWith(RobolectricTestRunner::class)
class AuthenticatorBindingManagerTest {
    /**
     * Every event type and extras bundle the state listener receives, in arrival order.
     */
    private val heard = LinkedBlockingQueue<Pair<EventType, Bundle>>()
    /**
     * Argument lists passed to selectAuthenticator, in the order org, user, enrollment id,
     * signals.
     */
    private val selections = LinkedBlockingQueue<List<Any?>>()
    /**
     * Repository calls recorded as "clear key" or "set key status" strings, so each call's kind,
     * key and status are compared in one assertion.
     */
    private val statusCalls = LinkedBlockingQueue<String>()

    /** What the authenticator answers; null: the app selects no authenticator. */
    private var answer: Outcome? = null

    /**
     * Its name is the key the repository is expected to receive on success or failure.
     */
    private val authenticator = object : AuthStateBridge() {
        override fun getName() = "authenticator-1"

        // Calls back at once with the current answer. The !! holds because the selector returns
        // this authenticator only while answer is non-null.
        override suspend fun dispatchChallenge(
            methodInfo: MethodInfo,
            deviceAttestation: String?,
            challengeExtras: Map<String, Any?>,
        ) = Callback { callback -> callback(answer!!) }
    }

    @Before
    fun setUp() {
        AppLogger.logger = DeviceLog { _, _, _, _ -> }
        // The logger and bridge are set through static members, so every test installs them again
        // before it runs.
        AuthStateBridge.initialize(object : EventCallback {
            override fun selectAuthenticator(
                orgId: String?, userId: String?, methodEnrollmentId: String?, signals: List<String>
            ): AuthStateBridge? {
                selections.add(listOf(orgId, userId, methodEnrollmentId, signals))
                // Null models an app with no authenticator for the challenge, which drives the
                // not-found cases.
                return if (answer == null) null else authenticator
            }
        }, object : RepositoryManager {
            override fun clearAccountStatus(key: String) {
                statusCalls.add("clear $key")
            }

            override fun setAccountStatus(key: String, status: EntityStatus) {
                statusCalls.add("set $key $status")
            }
        })
        AuthStateBridge.addStateChangeListener { type, bundle -> heard.add(type to bundle) }
    }

    private fun register(state: ActivationState = ActivationState.ACTIVE): String {
        // A random binding id keeps each registration distinct, because every test shares the same
        // manager object.
        val bindingId = UUID.randomUUID().toString()
        AuthenticatorBindingManager.register(
            AuthenticatorBinding(DeviceChallengeEvent("", "", ChallengeMethod.PUSH, bindingId), state)
        )
        return bindingId
    }

    /** Submits a push challenge for the binding and returns what the listener hears. */
    private fun challenge(bindingId: String, vararg claims: Pair<String, Any>): Pair<EventType, Bundle> {
        // The transaction id embeds the binding id so the success case can find it in the extras.
        // Extra claims are added last and override method, as the totp mismatch case does.
        val jwt = unsignedChallenge(mapOf("method" to "push", "transactionId" to "tx-$bindingId") + claims)
        AuthenticatorBindingManager.submitChallenge(
            DeviceChallengeEvent(jwt, "", ChallengeMethod.PUSH, bindingId)
        )
        // Blocks for up to five seconds, and !! turns a missing event into an immediate failure.
        return heard.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun successfulChallengeClearsStatusAndIsHeard() {
        val bindingId = register()
        answer = object : Outcome.Success() {}
        val outcomes = LinkedBlockingQueue<Outcome>()
        // UNDISPATCHED runs the coroutine on this thread until it first suspends inside collect,
        // so the collector is subscribed before the challenge is submitted and cannot miss the
        // outcome.
        val collector = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            AuthenticatorBindingManager.events.collect { outcomes.add(it) }
        }

        val (type, extras) = challenge(
            bindingId, "orgId" to "org-1", "userId" to "user-1",
            "methodEnrollmentId" to "pfd-1", "signals" to listOf("osVersion", "model")
        )

        assertEquals(EventType.CHALLENGE_SUCCESSFUL, type)
        assertEquals("tx-$bindingId", extras.getString("CHALLENGE_TX_ID"))
        // selectAuthenticator receives orgId, userId, methodEnrollmentId and signals exactly as
        // the JWT carried them.
        assertEquals(listOf("org-1", "user-1", "pfd-1", listOf("osVersion", "model")), selections.poll())
        // A success clears the status under the authenticator's name, not under the binding id.
        assertEquals("clear authenticator-1", statusCalls.poll(5, TimeUnit.SECONDS))
        // The events flow must emit the very Outcome instance the authenticator returned, checked
        // by identity.
        assertSame(answer, outcomes.poll(5, TimeUnit.SECONDS))
        // Cancelled explicitly because the IO scope is not tied to the test and would keep
        // collecting afterwards.
        collector.cancel()
    }

    @Test
    fun failedDispatchSetsStatusAndReportsTheError() {
        // E0000212 is expected to map to PHISHING_ATTEMPT_DETECTED both in the event extras and in
        // the stored status.
        answer = failure(ErrorResponse("E0000212"))
        val (type, extras) = challenge(register())
        assertEquals(EventType.CHALLENGE_FAILED, type)
        assertEquals("PHISHING_ATTEMPT_DETECTED", extras.getString("EXTRA_ERROR_ID"))
        assertEquals("set authenticator-1 PHISHING_ATTEMPT_DETECTED", statusCalls.poll(5, TimeUnit.SECONDS))

        // A failure carrying an IOException is reported as NETWORK_ERROR.
        answer = failure(ErrorResponse("CL000000", exception = IOException("offline")))
        assertEquals("NETWORK_ERROR", challenge(register()).second.getString("EXTRA_ERROR_ID"))
    }

    @Test
    fun rejectedChallengesFail() {
        answer = object : Outcome.Success() {}
        // This id was never registered, so the manager has no binding for it and reports OTHER.
        val unknown = challenge("unregistered-${UUID.randomUUID()}")
        assertEquals(EventType.CHALLENGE_FAILED, unknown.first)
        assertEquals("OTHER", unknown.second.getString("EXTRA_ERROR_ID"))

        // The claim's totp method contradicts the PUSH event, and that mismatch is also reported
        // as OTHER.
        val mismatch = challenge(register(), "method" to "totp")
        assertEquals(EventType.CHALLENGE_FAILED, mismatch.first)
        assertEquals("OTHER", mismatch.second.getString("EXTRA_ERROR_ID"))

        answer = null
        // With no authenticator selected, a challenge that requires user mediation fails as
        // AUTHENTICATOR_NOT_FOUND.
        val required = challenge(register(), "userMediation" to "REQUIRED")
        assertEquals(EventType.CHALLENGE_FAILED, required.first)
        assertEquals("AUTHENTICATOR_NOT_FOUND", required.second.getString("EXTRA_ERROR_ID"))

        // Without the mediation claim, the same missing authenticator is reported only as OTHER.
        val none = challenge(register())
        assertEquals(EventType.CHALLENGE_FAILED, none.first)
        assertEquals("OTHER", none.second.getString("EXTRA_ERROR_ID"))
    }

    @Test
    fun onlyActiveBindingsAreListed() {
        val active = register()
        val inactive = register(ActivationState.INACTIVE)
        // Elements are nullable, hence the safe call. The inactive binding must be filtered out
        // while the active one stays listed.
        val listed = AuthenticatorBindingManager.getActiveBindings().map { it?.bindingId }
        assertTrue(active in listed)
        assertFalse(inactive in listed)
    }
}
