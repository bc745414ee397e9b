/*
 * Maps each claim constant to the string key used for it, read through getValue, so callers refer
 * to claims by constant instead of by literal.
 */
package app.auth;

public enum ClaimName {
    TYP("typ"),
    KID("kid"),
    METHOD_ENROLLMENT_ID("methodEnrollmentId"),
    AUTHENTICATOR_ENROLLMENT_ID("authenticatorEnrollmentId"),
    DEVICE_SIGNALS_RESPONSE("deviceSignals"),
    DEVICE_SIGNALS_REQUEST("signals"),
    /**
     * DEVICE_SIGNAL_PROVIDER_REQUEST and DEVICE_SIGNAL_PROVIDER_RESPONSE share the key
     * signalProviders, so a lookup from string back to constant cannot tell the two apart.
     */
    DEVICE_SIGNAL_PROVIDER_REQUEST("signalProviders"),
    DEVICE_SIGNAL_PROVIDER_RESPONSE("signalProviders"),
    NONCE("nonce"),
    TX("tx"),
    TRANSACTION_ID("transactionId"),
    VERIFICATION_URI("verificationUri"),
    ORG_ID("orgId"),
    DEVICE_ATTESTATION("deviceAttestation"),
    KEY_TYPE("keyType"),
    KEY_TYPES("keyTypes"),
    METHOD_TYPE("method"),
    IAT("iat"),
    EXP("exp"),
    NBF("nbf"),
    ISS("iss"),
    JTI("jti"),
    AMR("amr"),
    FPT("fpt"),
    PIN("pin"),
    SUBJECT_TYPE("subjectType"),
    CHALLENGE_CONTEXT("challengeContext"),
    APP_INSTANCE_NAME("appInstanceName"),
    CHALLENGE_RESPONSE_CONTEXT("challengeResponseContext"),
    USER_VERIFICATION_CHALLENGE("userVerification"),
    USER_MEDIATION_CHALLENGE("userMediation"),
    LOGIN_HINT("loginHint"),
    USER_ID("userId"),
    REQUEST_REFERRER("requestReferrer"),
    AUTHORIZATION_SERVER_ID("authorizationServerId");

    private final String value;
    ClaimName(String value) {
        this.value = value;
    }

    /**
     * Returns the string passed to the constructor, unchanged.
     */
    public
    final String getValue() {
        return value;
    }

}
