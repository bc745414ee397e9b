package device.challenge.method

/**
 * @property label label method type
 */
public enum class ChallengeMethod(public val label: String) {

    /**
     * @property TOTP The TOTP (time-based one-time password) method
     */
    TOTP("totp"),

    /**
     * @property PUSH The push method
     */
    PUSH("push"),

    /**
     * @property SIGNED_NONCE The signed nonce method
     */
    SIGNED_NONCE("signed_nonce"),

    /**
     * @property UNKNOWN The unknown method
     */
    UNKNOWN("unknown");

    /**
     * Empty companion lets callers declare extension members on ChallengeMethod.Companion.
     */
    public companion object {}
}
