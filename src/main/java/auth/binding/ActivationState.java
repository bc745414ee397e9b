/*
 * Three-valued state: ACTIVE, INACTIVE or UNSUPPORTED.
 */
package auth.binding;

public enum ActivationState {

    ACTIVE, INACTIVE, UNSUPPORTED;

}
