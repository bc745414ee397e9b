/*
 * Stores or clears an account status per key: a successful challenge clears it and a failed one
 * sets it.
 */
package device.challenge.method

/**
 * Implemented by the app: keeps each authenticator's account status under its key.
 */
interface RepositoryManager {
    fun clearAccountStatus(key: String)

    fun setAccountStatus(key: String, status: EntityStatus)
}
