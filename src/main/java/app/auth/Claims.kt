/*
 * Reads a required string claim from JWT claims, throwing IllegalArgumentException when it is
 * absent.
 */
package app.auth

import io.jsonwebtoken.Claims

fun Claims.requireClaim(name: String): String = get(name, String::class.java)
  ?: throw IllegalArgumentException("missing claim: $name")
