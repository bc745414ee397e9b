/*
 * Holds, in a companion object, the process-wide event callback, repository manager and
 * state-change listeners that the binding manager calls. initialize must run before either getter
 * is used. The class itself is the authenticator contract: a name used as the account-status key
 * and a suspending challenge dispatch.
 */
package auth.events

import android.os.Bundle
import auth.binding.MethodInfo
import device.challenge.method.RepositoryManager
import event.EventCallback
import event.EventType
import result.Callback
import java.util.Collections

abstract class AuthStateBridge {
    companion object {
        /**
         * lateinit, so reading it before initialize throws UninitializedPropertyAccessException.
         */
        private lateinit var eventCallback: EventCallback
        /**
         * A synchronized set only locks single calls, so notifyStateChanged holds its lock
         * explicitly while iterating.
         */
        private val stateChangeListeners: MutableSet<(EventType, Bundle) -> Unit> by lazy {
            Collections.synchronizedSet(mutableSetOf<(EventType, Bundle) -> Unit>())
        }
        private lateinit var repositoryManager: RepositoryManager

        fun initialize(eventCallback: EventCallback, repositoryManager: RepositoryManager) {
            this.eventCallback = eventCallback
            this.repositoryManager = repositoryManager
        }

        fun addStateChangeListener(listener: (EventType, Bundle) -> Unit) {
            stateChangeListeners.add(listener)
        }

        fun getRepositoryManager(): RepositoryManager {
            return repositoryManager
        }

        fun getEventCallback(): EventCallback {
            return eventCallback
        }

        /**
         * Listeners run on the caller's thread while the lock is held, so a listener that adds a
         * listener from another thread would block.
         */
        fun notifyStateChanged(state: EventType, bundle: Bundle) {
            synchronized(stateChangeListeners) {
                stateChangeListeners.forEach { listener ->
                    listener(state, bundle)
                }
            }
        }
    }

    /**
     * Used by the binding manager as the key under which account status is stored or cleared; null
     * skips that update.
     */
    abstract fun getName(): String?

    abstract suspend fun dispatchChallenge(
        methodInfo: MethodInfo,
        deviceAttestation: String?,
        challengeExtras: Map<String, Any?>,
    ): Callback
}
