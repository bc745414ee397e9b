/*
 * Submission is tied to removal, so a challenge already taken off the pending collection is
 * ignored and not submitted again.
 */
package auth.binding

object NotificationActions {

    /**
     * Hands a pending challenge to the manager once, taking it off the pending list.
     */
    fun handle(methodInfo: MethodInfo) {
        if (AuthenticatorBindingManager.pendingNotifications.remove(methodInfo)) {
            AuthenticatorBindingManager.submitChallenge(methodInfo)
        }
    }
}
