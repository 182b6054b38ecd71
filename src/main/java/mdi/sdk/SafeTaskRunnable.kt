/*
 * Runs a Task as a Runnable that reports any Throwable instead of letting it propagate. The one
 * exception is WrappedErrorException, whose cause is rethrown as an Error.
 */
package mdi.sdk

import com.caltenor.ai.mdisdk.MobileIntelligence

class SafeTaskRunnable(val task: Task) : Runnable {
  override fun run() {
    try {
      task.run()
    } catch (wrapped: WrappedErrorException) {
      // Unwrap and rethrow the original Error
      throw wrapped.cause as Error
    } catch (t: Throwable) {
      MobileIntelligence.reportError(t)
    }
  }
}
