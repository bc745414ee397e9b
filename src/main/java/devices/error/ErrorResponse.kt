/*
 * Models a server error body, decoded under a fixed serial name, that can also carry a local
 * exception. Its text form lists every field, and its error code can be mapped to the status of a
 * device, enrollment or user. Unknown codes map to no status.
 */
package devices.error

import android.util.Log
import device.challenge.method.EntityStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.okta.devices.model.ErrorResponse")
data class ErrorResponse(
    val errorCode: String,
    val errorSummary: String? = null,
    val errorLink: String? = null,
    val errorId: String? = null,
    val errorCauses: List<Cause>? = null,
    /**
     * Not serialized; holds a local failure for logging, if any.
     */
    @Transient
    val exception: Throwable? = null
) {

    override fun toString(): String {
        // trimMargin cuts each line up to its "|". Each null field prints as "N/A", and an
        // exception prints its full stack trace.
        return """errorCode $errorCode
            | errorSummary ${errorSummary ?: "N/A"}
            | errorLink ${errorLink ?: "N/A"}
            | errorId ${errorId ?: "N/A"}
            | errorCauses ${errorCauses?.joinToString() ?: "N/A"}
            | exception ${exception?.let { Log.getStackTraceString(it) } ?: "N/A"}
        """.trimMargin()
    }

    fun toDeviceState(): EntityStatus? {
        // Matches the raw string against each ErrorCode's code. Any code not listed returns null.
        return when (this.errorCode) {
            ErrorCode.DEVICE_SUSPENDED_DEACTIVATED.code -> EntityStatus.SUSPENDED_DEACTIVATED_DEVICE
            ErrorCode.DEVICE_NOT_FOUND.code -> EntityStatus.DELETED_DEVICE
            ErrorCode.ENROLLMENT_INACTIVE.code -> EntityStatus.DELETED_ENROLLMENT
            ErrorCode.USER_NOT_ACTIVE.code -> EntityStatus.SUSPENDED_DEACTIVATED_USER
            ErrorCode.INVALID_USER_ID.code -> EntityStatus.DELETED_USER
            ErrorCode.ENROLLMENT_SUSPENDED.code -> EntityStatus.SUSPENDED_ENROLLMENT
            ErrorCode.INVALID_ORIGIN_HEADER.code -> EntityStatus.PHISHING_ATTEMPT_DETECTED
            else -> null
        }
    }
}
