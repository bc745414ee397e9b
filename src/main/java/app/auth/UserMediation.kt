/*
 * Lists the user mediation modes and parses them from their exact upper-case names.
 */
package app.auth

enum class UserMediation {
  NONE,
  REQUIRED,
  OPTIONAL;

  companion object Parser {
    /**
     * Matching is case-sensitive, so any other string, such as "none", throws
     * IllegalArgumentException.
     */
    fun parse(userMediation: String): UserMediation {
      return when (userMediation) {
        "NONE" -> NONE
        "REQUIRED" -> REQUIRED
        "OPTIONAL" -> OPTIONAL
        else -> throw IllegalArgumentException("Unknown UserMediationChallenge: $userMediation")
      }
    }
  }
}
