package com.caltenor.ai.mdisdk

/**
 * A message is logged when the current level is at least its own: ERROR < WARN < INFO < DEBUG <
 * VERBOSE.
 */
enum class SardineLogLevel(val level: Int) {
  ERROR(1), WARN(2), INFO(3), DEBUG(4), VERBOSE(5)
}
