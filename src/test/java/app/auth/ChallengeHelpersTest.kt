/*
 * Checks helper rules on their own: JWT expiry is enforced against the system clock, missing
 * claims and unknown mediation values throw, and server error codes map to device states.
 */
package app.auth

import devices.error.ErrorResponse
import device.challenge.method.EntityStatus
import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jwts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing and mapping rules the challenge flow rests on. */
class ChallengeHelpersTest {

    @Test
    fun parserRejectsTokenExpiredBySystemClock() {
        // Seconds, as the iat and exp claims use; an exp 300 seconds in the past makes the token
        // expired.
        val now = System.currentTimeMillis() / 1000
        val expired = Jwts.builder().setClaims(mapOf("iat" to now - 600, "exp" to now - 300)).compact()
        assertThrows(ExpiredJwtException::class.java) {
            JwtParsers.createParser().parseClaimsJwt(JwtParsers.stripSignature(expired))
        }
    }

    @Test
    fun claimAndMediationRulesThrow() {
        val missing = assertThrows(IllegalArgumentException::class.java) {
            Jwts.claims().requireClaim("x")
        }
        assertEquals("missing claim: x", missing.message)
        // Lowercase "required" is expected to throw.
        assertThrows(IllegalArgumentException::class.java) { UserMediation.parse("required") }
    }

    @Test
    fun serverErrorMapsToDeviceState() {
        val mapped = getJson().decodeFromString(
            ErrorResponse.serializer(), """{"errorCode":"E0000153","errorSummary":"gone","extra":1}"""
        )
        assertEquals(EntityStatus.DELETED_DEVICE, mapped.toDeviceState())
        assertTrue(mapped.toString().contains("errorLink N/A"))
        // A code with no device-state mapping gives null rather than a default status.
        assertNull(ErrorResponse("E0000001").toDeviceState())
    }
}
