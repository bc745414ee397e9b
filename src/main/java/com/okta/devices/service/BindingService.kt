/*
 * Runs as a start-only foreground service that replays the binding manager's pending notifications
 * and then shows the manager's current notification, using its status code as the id. When that
 * code changes between starts, the previously shown notification is cancelled before the new one
 * goes foreground. On destroy it cancels the active notification and hands its own queued items to
 * NotificationActions.
 */
package com.okta.devices.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import auth.binding.AuthenticatorBindingManager
import auth.binding.MethodInfo
import auth.binding.NotificationActions
import logging.AppLogger
import app.auth.simpleClassName

/**
 * Foreground service for authenticator binding.
 */
public class BindingService : Service() {
    private val pendingNotifications = ArrayList<MethodInfo>()

    /**
     * Id of the notification currently in the foreground; -1 means none yet, and
     * dismissNotification skips it.
     */
    private var notificationId = -1

    override fun onBind(intent: Intent?): IBinder {
        throw UnsupportedOperationException("Bound service is not supported")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.info(simpleClassName(), "Starting  binding service")
        pendingNotifications.clear()
        for (pending in AuthenticatorBindingManager.pendingNotifications) {
            NotificationActions.handle(pending)
        }
        // With no notification the service never calls startForeground and asks not to be
        // restarted.
        return when (val notification = AuthenticatorBindingManager.getNotification()) {
            null -> START_NOT_STICKY
            else -> {
                // Example: the previous id is 2 and the status code is now 3, so notification 2 is
                // cancelled before 3 is shown.
                if (notificationId != AuthenticatorBindingManager.getStatusCode()) {
                    dismissNotification(notificationId)
                }
                notificationId = AuthenticatorBindingManager.getStatusCode()
                startForeground(notificationId, notification)
                START_STICKY
            }
        }
    }

    override fun onDestroy() {
        AppLogger.info(simpleClassName(), "Destroying binding service")
        super.onDestroy()
        dismissNotification(notificationId)
        enqueuePendingNotifications()
    }

    private fun enqueuePendingNotifications() {
        for (notification in pendingNotifications) {
            NotificationActions.handle(notification)
        }
    }

    private fun dismissNotification(notificationId: Int) {
        if(notificationId < 0) {
            AppLogger.warn(simpleClassName(), "dismissNotification invalid id: $notificationId")
            return
        }
        // The system service can be null, in which case the miss is only logged.
        getSystemService(Context.NOTIFICATION_SERVICE)?.let {
            (it as NotificationManager).cancel(notificationId)
        } ?: run { AppLogger.warn(simpleClassName(), "NOTIFICATION_SERVICE is null") }
    }
}
