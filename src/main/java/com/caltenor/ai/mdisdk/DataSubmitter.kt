package com.caltenor.ai.mdisdk

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import mdi.sdk.DeviceDataCollector
import mdi.sdk.SafeTaskRunnable
import mdi.sdk.Task
import mdi.sdk.TouchTracker
import mdi.sdk.collectAppState
import mdi.sdk.collectDeviceInfo
import mdi.sdk.collectEnvironment
import mdi.sdk.collectNetworkSignals

/**
 * Collects the device data and hands every payload to SdkNetwork.submitData. All of it runs on
 * one worker thread, so payloads leave in the order they were asked for.
 */
object DataSubmitter {
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Waits for the setup task's config, collects the device data, sends the pixel and the DNS ping
     * (with the session key as its id), then submits the device data with the init callback.
     */
    fun start(
        ctx: Context,
        task: FutureTask<*>?,
        callback: MobileIntelligence.Callback<MobileIntelligence.SubmitResponse>?
    ) {
        worker.execute(SafeTaskRunnable(Task {
            task?.get()
            runBlocking {
                collectDeviceInfo(ctx)
                collectNetworkSignals(ctx)
                collectEnvironment(ctx)
                collectAppState(ctx)
            }
            DeviceDataCollector(ctx).collect()

            SdkNetwork.sendPixel()
            SdkNetwork.sendDnsPing(MobileIntelligence.getOptions()!!.sessionKey)
            val deviceData = synchronized(DeviceInfoCollector) { HashMap(DeviceInfoCollector.dataMap) }
            SdkNetwork.submitData(deviceData, callback)
        }))
    }

    /**
     * Adds the behaviour logs that SdkNetwork.clearPendingData clears after a send, then submits on
     * the worker.
     */
    fun submit(
        ctx: Context,
        properties: MutableMap<String, Any?>,
        callback: MobileIntelligence.Callback<MobileIntelligence.SubmitResponse>?
    ) {
        val tracker = BehaviorTracker.getInstance()
        properties["TKEYS"] = tracker.keyLog
        properties["TFIELDFOCUS"] = tracker.focusLog
        properties["TAUTOFILL"] = tracker.getAutofillData()
        val touchTracker = synchronized(TouchTracker::class.java) { TouchTracker.instance }!!
        properties["TTOUCH"] = touchTracker.touchBuffer.toString()
        properties["TGESTURE"] = touchTracker.gestureBuffer.toString()

        worker.execute(SafeTaskRunnable(Task { SdkNetwork.submitData(properties, callback) }))
    }

    /**
     * Drops the device data gathered for the old session, so the restart that follows collects
     * it afresh.
     */
    fun onSessionKeyChanged() {
        synchronized(DeviceInfoCollector) { DeviceInfoCollector.dataMap.clear() }
    }
}
