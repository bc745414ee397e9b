/*
 * Runs one challenge through the whole flow under Robolectric as a standalone demo, printing each
 * step. It plays the app with a printing logger, an authenticator that succeeds or fails with the
 * -Danswer code, a selector that always picks that authenticator, a printing repository, and a
 * listener that queues event types. It then registers one active binding, creates the channel,
 * sets the foreground notification and queues a pending challenge. BindingService starts last,
 * because starting it is what hands the pending challenge on. Finally it prints the start result
 * and waits up to ten seconds for the outcome.
 */
package example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import auth.binding.ActivationState
import auth.binding.AuthenticatorBinding
import auth.binding.AuthenticatorBindingManager
import auth.binding.DeviceChallengeEvent
import auth.binding.MethodInfo
import auth.events.AuthStateBridge
import com.okta.devices.api.log.DeviceLog
import com.okta.devices.service.BindingService
import device.challenge.method.ChallengeMethod
import device.challenge.method.EntityStatus
import device.challenge.method.RepositoryManager
import devices.error.ErrorResponse
import event.EventCallback
import event.EventType
import io.jsonwebtoken.Jwts
import logging.AppLogger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import result.Callback
import result.Outcome
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The start: does an app's part and hands one challenge to BindingService.
 * Run with `mvn -q test -Dtest=ExampleApp`; inputs: -Dbinding, -Dmethod, -Dchallenge, -Dorigin,
 * -DloginHint, -Danswer (an error code the authenticator fails with).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        // Prints the numeric priority as given, and drops the throwable when it is null.
        AppLogger.logger = DeviceLog { priority, tag, message, throwable ->
            println("log $priority $tag: $message ${throwable ?: ""}")
        }

        // Read once: null makes the authenticator succeed, and any other value becomes the
        // ErrorResponse code of a failure.
        val answer = System.getProperty("answer")
        val authenticator = object : AuthStateBridge() {
            override fun getName() = "example-authenticator"

            // Ignores the challenge contents and calls back immediately with the chosen Outcome.
            override suspend fun dispatchChallenge(
                methodInfo: MethodInfo,
                deviceAttestation: String?,
                challengeExtras: Map<String, Any?>,
            ) = Callback { callback ->
                callback(
                    if (answer == null) object : Outcome.Success() {}
                    else object : Outcome.Failure() {
                        override fun getErrorResponse() = ErrorResponse(answer)
                    }
                )
            }
        }
        // Never returns null, whatever the challenge's org, user or signals.
        AuthStateBridge.initialize(object : EventCallback {
            override fun selectAuthenticator(
                orgId: String?, userId: String?, methodEnrollmentId: String?, signals: List<String>
            ): AuthStateBridge = authenticator
        }, object : RepositoryManager {
            override fun clearAccountStatus(key: String) = println("clearAccountStatus $key")

            override fun setAccountStatus(key: String, status: EntityStatus) =
                println("setAccountStatus $key $status")
        })
        val outcomes = LinkedBlockingQueue<EventType>()
        // Prints every extra by key, and records the type so the final poll can report the
        // outcome.
        AuthStateBridge.addStateChangeListener { type, extras: Bundle ->
            println("event $type " + extras.keySet().associateWith { extras.get(it) })
            outcomes.add(type)
        }

        // Defaults to binding-1. The pending challenge below uses the same id, so it matches this
        // registration.
        val bindingId = System.getProperty("binding", "binding-1")
        // Picks the method whose label equals -Dmethod, push by default; first throws
        // NoSuchElementException when no label matches.
        val method = ChallengeMethod.values().first { it.label == System.getProperty("method", "push") }
        AuthenticatorBindingManager.register(
            AuthenticatorBinding(DeviceChallengeEvent("", "", method, bindingId), ActivationState.ACTIVE)
        )

        // Registers the low-importance "bindings" channel that the notification below is built
        // for.
        val context = RuntimeEnvironment.getApplication()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("bindings", "Sign-in requests", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(context, "bindings")
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Checking sign-in requests")
            .build()
        // 1001 is the id the service is expected to go foreground with, and it is printed after
        // start.
        AuthenticatorBindingManager.setNotification(notification, 1001)

        // Epoch seconds, so the default token is valid from now for 300 seconds.
        val now = System.currentTimeMillis() / 1000
        // -Dchallenge replaces the whole token. Otherwise an unsigned JWT is built with the method
        // label, org, user, transaction id and times.
        val challenge = System.getProperty("challenge") ?: Jwts.builder()
            .claim("method", method.label)
            .claim("orgId", "org-1")
            .claim("userId", "user-1")
            .claim("transactionId", "tx-1")
            .claim("iat", now)
            .claim("exp", now + 300)
            .compact()
        // Added to the pending collection rather than submitted directly, so starting the service
        // is what delivers it.
        AuthenticatorBindingManager.pendingNotifications.add(
            DeviceChallengeEvent(
                challenge, System.getProperty("origin", ""), method, bindingId,
                System.getProperty("loginHint")
            )
        )

        val controller = Robolectric.buildService(BindingService::class.java).create()
        // Start id 1; the service picks up the notification and the pending challenge set above.
        val result = controller.get().onStartCommand(null, 0, 1)
        println("foreground notification id ${shadowOf(controller.get()).lastForegroundNotificationId}")
        println("start result $result")
        // Prints null if no event arrives within ten seconds.
        println("outcome ${outcomes.poll(10, TimeUnit.SECONDS)}")
        // Destroying the service also takes down its foreground notification.
        controller.destroy()
    }
}
