/*
 * A single-method interface, so any lambda returning milliseconds can serve as the clock.
 */
package com.okta.devices.api.time

/**
 * A source of the current time in milliseconds.
 */
fun interface DeviceClock {
    fun currentTimeMillis(): Long
}
