/*
 * Sets only the builder's lenient flag, false by default, and leaves every other setting as it
 * was.
 */
package app.auth

import kotlinx.serialization.json.JsonBuilder

/**
 * Options applied on top of an existing Json configuration, as in Json(from, JsonOptions(...)).
 */
class JsonOptions(private val isLenient: Boolean = false) : (JsonBuilder) -> Unit {

  override fun invoke(builder: JsonBuilder) {
    builder.isLenient = isLenient
  }
}
