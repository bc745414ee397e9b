/*
 * Gives binding code the fields of one challenge, and only the login hint may be null.
 */
package auth.binding

import device.challenge.method.ChallengeMethod

/**
 * Read-only view of a method; only the type is typed, the rest are strings.
 */
interface MethodInfo {
    val challengeRequest: String
    val requestOrigin: String
    val methodType: ChallengeMethod
    val bindingId: String
    val loginHint: String?
}
