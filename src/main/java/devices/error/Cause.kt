package devices.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @param errorSummary development message with explanation of error
 */
@Serializable
@SerialName("com.okta.devices.model.Cause")
public data class Cause(val errorSummary: String)
