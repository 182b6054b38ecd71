/*
 * Five kinds of text field, as plain constants with no data.
 */
package com.caltenor.ai.mdisdk

enum class TextFieldType {
  TEXT, PASSWORD, EMAIL, PHONE, NUMBER
}
