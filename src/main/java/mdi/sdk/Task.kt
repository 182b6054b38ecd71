/*
 * A single-method fun interface, so a Kotlin or Java lambda converts to a Task.
 */
package mdi.sdk

fun interface Task {
  fun run()
}
