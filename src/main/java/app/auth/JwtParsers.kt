package app.auth

import app.time.SystemClock
import io.jsonwebtoken.JwtParser
import io.jsonwebtoken.JwtParserBuilder
import io.jsonwebtoken.Jwts

object JwtParsers {

  /**
   * Expiry and not-before checks read time from SystemClock, not JJWT's default clock.
   */
  private fun parserBuilder(): JwtParserBuilder = Jwts.parserBuilder()
    .setClock(SystemClock.INSTANCE)

  fun createParser(): JwtParser = parserBuilder().build()

  // Drops the signature part of a JWS, keeping the trailing separator
  fun stripSignature(jws: String) = jws.substringBeforeLast('.') + "."

}
