package auth.binding

import device.challenge.method.ChallengeMethod

/**
 * Information for a given device challenge request.
 *
 * @param challengeRequest Challenge request
 * @param requestOrigin Origin of the request
 * @param methodType Type of Method
 */
data class DeviceChallengeEvent(
    override val challengeRequest: String,
    override val requestOrigin: String,
    override val methodType: ChallengeMethod,
    override val bindingId: String,
    override val loginHint: String? = null,
    val timestamp: Long = 0L
) : MethodInfo
