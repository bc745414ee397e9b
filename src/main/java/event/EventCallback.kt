/*
 * Chooses the authenticator for a challenge from its org, user, enrollment and signals; returning
 * null makes the challenge fail.
 */
package event

import auth.events.AuthStateBridge

/**
 * Implemented by the app: picks the authenticator that answers a challenge, or null for none.
 */
interface EventCallback {
    fun selectAuthenticator(
        orgId: String?,
        userId: String?,
        methodEnrollmentId: String?,
        signals: List<String>
    ): AuthStateBridge?
}
