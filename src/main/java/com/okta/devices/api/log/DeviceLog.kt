/*
 * A single-method logging hook, so a lambda can serve as the logger.
 */
package com.okta.devices.api.log

/**
 * Implemented by the app: writes one log line at an android.util.Log priority.
 */
fun interface DeviceLog {
    fun println(priority: Int, tag: String, message: String, throwable: Throwable?)
}
