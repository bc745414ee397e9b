package auth.binding

/**
 * A registered binding: its method and whether it is active.
 */
data class AuthenticatorBinding(
    val methodInfo: MethodInfo,
    val activationState: ActivationState
)
