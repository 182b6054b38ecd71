/*
 * One field's mutable state: name, content length and focus, starting empty, zero and unfocused.
 */
package mdi.sdk

class FieldState {
  var fieldName: String = ""
  var contentLength: Int = 0
  var hasFocus: Boolean = false
}
