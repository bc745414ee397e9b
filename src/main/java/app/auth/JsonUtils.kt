/*
 * Holds one shared lenient Json instance and a helper that returns a receiver's simple class name.
 */
package app.auth

import kotlinx.serialization.json.Json

private val json = Json {
  encodeDefaults = true
  ignoreUnknownKeys = true
  coerceInputValues = true
  explicitNulls = false
}

fun getJson(): Json {
  return json
}

fun Any.simpleClassName(): String = javaClass.simpleName
