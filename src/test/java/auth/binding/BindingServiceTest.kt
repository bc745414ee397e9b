/*
 * Runs BindingService under Robolectric against the manager's shared notification and
 * pending-challenge state. With a notification set, onStartCommand is expected to return
 * START_STICKY, go foreground under the given id, and hand on every pending challenge in insertion
 * order, leaving none pending. Without a notification it returns START_NOT_STICKY. Changing the id
 * replaces the posted notification, and destroying the service removes it.
 */
package auth.binding

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Bundle
import auth.events.AuthStateBridge
import com.okta.devices.api.log.DeviceLog
import com.okta.devices.service.BindingService
import device.challenge.method.ChallengeMethod
import event.EventType
import logging.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BindingServiceTest {
    private val heard = LinkedBlockingQueue<Pair<EventType, Bundle>>()
    /**
     * Built once per test instance; create() runs onCreate before any onStartCommand call.
     */
    private val controller = Robolectric.buildService(BindingService::class.java).create()
    /**
     * Shadow of the system NotificationManager, used to see which notification ids are currently
     * posted.
     */
    private val notifications = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    )

    @Before
    fun setUp() {
        AppLogger.logger = DeviceLog { _, _, _, _ -> }
        AuthStateBridge.addStateChangeListener { type, bundle -> heard.add(type to bundle) }
    }

    /**
     * The small icon is set because Android rejects a foreground notification without one.
     */
    private fun notification() = Notification.Builder(RuntimeEnvironment.getApplication(), "bindings")
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .build()

    @Test
    fun goesForegroundAndHandsPendingChallengesOn() {
        AuthenticatorBindingManager.setNotification(notification(), 7)
        // several pending at once: each is handled, in order, none dropped
        val bindingIds = List(5) { "unregistered-${UUID.randomUUID()}" }
        // Unregistered ids make each challenge fail with a message naming its binding, which
        // reveals the order of handling.
        for (bindingId in bindingIds) {
            AuthenticatorBindingManager.pendingNotifications.add(DeviceChallengeEvent(
                unsignedChallenge(mapOf("method" to "push")), "", ChallengeMethod.PUSH, bindingId
            ))
        }

        // Start id 1; START_STICKY asks the system to restart the service if it is killed.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
        assertEquals(7, shadowOf(controller.get()).lastForegroundNotificationId)
        for (bindingId in bindingIds) {
            val (type, extras) = heard.poll(5, TimeUnit.SECONDS)!!
            assertEquals(EventType.CHALLENGE_FAILED, type)
            // Polled in insertion order, so each message must name the next id, which shows both
            // the order and that none was dropped.
            assertEquals("Unknown binding $bindingId", extras.getString("CHALLENGE_EVENT_MSG"))
        }
        // Each handled challenge is taken off the pending collection.
        assertTrue(AuthenticatorBindingManager.pendingNotifications.isEmpty())

        // a new status code replaces the notification posted under the old one
        AuthenticatorBindingManager.setNotification(notification(), 8)
        controller.get().onStartCommand(null, 0, 2)
        assertNull(notifications.getNotification(7))
        assertNotNull(notifications.getNotification(8))

        controller.destroy()
        // Destroying the service removes the foreground notification it last posted.
        assertNull(notifications.getNotification(8))
    }

    @Test
    fun withoutNotificationStaysInBackground() {
        AuthenticatorBindingManager.setNotification(null, 7)
        // With a null notification the service stays in the background and asks not to be
        // restarted.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1))
        // The service cannot be bound, so onBind throws.
        assertThrows(UnsupportedOperationException::class.java) { controller.get().onBind(null) }
    }
}
