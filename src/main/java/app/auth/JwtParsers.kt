package app.auth

import app.time.Time
import io.jsonwebtoken.JwtParser
import io.jsonwebtoken.JwtParserBuilder
import io.jsonwebtoken.Jwts

object JwtParsers {

  /**
   * Expiry and not-before checks read time from Time, not the system clock.
   */
  private fun parserBuilder(): JwtParserBuilder = Jwts.parserBuilder()
    .setClock(Time)

  fun createParser(): JwtParser = parserBuilder().build()

  // Drops the signature part of a JWS, keeping the trailing separator
  fun stripSignature(jws: String) = jws.substringBeforeLast('.') + "."

}
