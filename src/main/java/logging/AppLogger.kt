/*
 * Sends info and warn messages, tagged with Android log priorities, to one shared DeviceLog.
 */
package logging

import android.util.Log
import com.okta.devices.api.log.DeviceLog

object AppLogger {

    /**
     * Must be set before any logging call.
     */
    lateinit var logger: DeviceLog

    fun info(tag: String, log: String = "", throwable: Throwable? = null) {
        logger.println(Log.INFO, tag, log, throwable)
    }

    fun warn(tag: String, log: String = "", throwable: Throwable? = null) {
        logger.println(Log.WARN, tag, log, throwable)
    }

}
