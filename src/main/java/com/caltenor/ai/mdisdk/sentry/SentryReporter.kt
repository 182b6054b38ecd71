package com.caltenor.ai.mdisdk.sentry

import android.content.Context
import com.caltenor.ai.mdisdk.Options
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.FutureTask
import mdi.sdk.HttpRequests
import mdi.sdk.RemoteConfig
import mdi.sdk.SardineLogger
import org.json.JSONObject

/**
 * Sends SDK errors to the errorReportingUrl of the remote config that the setup task loads.
 */
class SentryReporter(context: Context, private val options: Options?, private val task: FutureTask<*>) {

    /**
     * Sends one error event on its own thread, after the setup task has its config. A failure is
     * only logged: MobileIntelligence.reportError calls this, so reporting it would loop.
     */
    fun report(t: Throwable) {
        Thread {
            try {
                val config = task.get() as RemoteConfig
                val stack = StringWriter()
                t.printStackTrace(PrintWriter(stack))
                val event = JSONObject()
                    .put("type", t.javaClass.name)
                    .put("message", t.message)
                    .put("stack", stack.toString())
                    .put("sdkVersion", "1.3.0")
                    .put("clientID", options?.clientID)
                    .put("sessionKey", options?.sessionKey)
                HttpRequests.post(config.errorReportingUrl, event.toString(), options?.clientID ?: "")
            } catch (e: Throwable) {
                SardineLogger.errorWithCause("Failed to send error report", e)
            }
        }.start()
    }
}
