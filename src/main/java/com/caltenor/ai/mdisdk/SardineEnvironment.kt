/*
 * Three environment constants, PRODUCTION, SANDBOX and DEV, carrying no values.
 */
package com.caltenor.ai.mdisdk

enum class SardineEnvironment {
  PRODUCTION, SANDBOX, DEV
}
