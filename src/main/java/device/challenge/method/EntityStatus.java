/*
 * Status values: active, a suspended or deleted user, device or enrollment, and a detected
 * phishing attempt.
 */
package device.challenge.method;

public enum EntityStatus {
    ACTIVE,
    SUSPENDED_DEACTIVATED_USER,
    DELETED_USER,
    SUSPENDED_DEACTIVATED_DEVICE,
    DELETED_DEVICE,
    SUSPENDED_ENROLLMENT,
    DELETED_ENROLLMENT,
    PHISHING_ATTEMPT_DETECTED;
}
