/*
 * Event kinds: initialization, enrollment add, update, delete and push token, and challenge
 * request and outcomes.
 */
package event;

public enum EventType {
    INITIALIZED, ENROLLMENT_ADD, ENROLLMENT_UPDATED, ENROLLMENT_DELETE, ENROLLMENT_PUSH_TOKEN, CHALLENGE_REQUEST, CHALLENGE_SUCCESSFUL, CHALLENGE_FAILED;
}
