/*
 * Sets up behavioral tracking for an Android app and sends the collected signals through
 * DataSubmitter, using static entry points that share state kept in the companion. Each
 * three-argument init stores the options, starts a ConfigLoadTask on its own thread and builds a
 * SentryReporter around that task. It then calls startReporterAndTracking, which starts screenshot
 * detection, optional sensors and the page log, the touch tracker and DataSubmitter. Calls such as
 * trackTouch, trackPage and trackTextChange feed shared singletons, and submitData collects
 * sensor, clipboard, window and page records into one property map. updateOptions applies partial
 * changes and runs the same startup again. Most failures are caught and sent to reportError, which
 * builds a reporter on demand once options and context are stored.
 */
package com.caltenor.ai.mdisdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.EditText
import com.caltenor.ai.mdisdk.sentry.SentryReporter
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mdi.sdk.ConfigFetcher
import mdi.sdk.ConfigLoadTask
import mdi.sdk.ConfigStore
import mdi.sdk.FieldStateTracker
import mdi.sdk.MapUtils
import mdi.sdk.PageTracker
import mdi.sdk.SardineLogger
import mdi.sdk.ScreenshotDetector
import mdi.sdk.SensorController
import mdi.sdk.TouchTracker
import mdi.sdk.TrackingTouchListener
import mdi.sdk.ValidationException
import mdi.sdk.WindowStateTracker
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state. All behavior and shared state live in the companion, so every entry
 * point is called statically and the fields below are global to the process.
 */
open class MobileIntelligence {
    companion object {
        /**
         * Simple class names of activities that trackActivity has already hooked. Nothing in this
         * class removes entries, so each activity class is hooked at most once per process.
         */
        @JvmField
        val trackedActivities: HashSet<String> = HashSet()

        /**
         * Application context. startReporterAndTracking stores it, and so does
         * validateAndStoreOptions when validation fails, so that getReporter can build a reporter.
         */
        @JvmField
        var context: Context? = null

        /**
         * Options of the running session. getOptions, doSubmitData and applyUpdateOptions all read
         * and change this one instance, so an update is seen everywhere.
         */
        @JvmField
        protected var options: Options? = null

        /**
         * Set to true before the rest of init runs and never set back in this class. It stays true
         * even when initialization then fails.
         */
        @JvmField
        protected var isInitialized = false
        /**
         * Starts at class load time, so a submitData within the first second after the companion
         * loads is skipped by the rate limit.
         */
        @JvmField
        protected var systemTimeMillisOfLastSubmitData: Long = System.currentTimeMillis()

        /**
         * Created anew by each startReporterAndTracking call. doSubmitData reads it, and so does
         * init(activity) right after tracking starts.
         */
        lateinit var windowStateTracker: WindowStateTracker
        @JvmStatic
        fun init(activity: Activity?, options: Options?) {
            init(activity, options, null)
        }
        @JvmStatic
        fun init(app: Application?, options: Options?) {
            init(app, options, null)
        }
        @JvmStatic
        fun init(context: Context?, options: Options?) {
            init(context, options, null)
        }
        @JvmStatic
        fun init(context: Context?, options: Options?, callback: Callback<SubmitResponse>?) {
            // The warning and the report do not return, so a second call runs the whole setup
            // again.
            if (isInitialized) {
                if (SardineLogger.level >= SardineLogLevel.WARN.level) {
                    Log.w(
                        "SardineSDK",
                        "SDK already initialized. If you are re-initializing for a new session, call updateOptions instead."
                    )
                }

                reportError(Exception("SDK already initialized"))
            }

            isInitialized = true
            // A null context fails here, outside the try, so the exception reaches the caller.
            // This overload does no validation, starts no ConfigStore and registers no lifecycle
            // callbacks.
            val ctx = context!!.applicationContext

            try {
                // A null options throws inside the try and ends in callback.onError. shutdown lets
                // the executor's single thread end once the task completes.
                val task = FutureTask(ConfigLoadTask(ctx, options!!, ConfigFetcher))
                Executors.newSingleThreadExecutor().apply { execute(task); shutdown() }

                // The reporter is set before tracking starts, so the getReporter() that
                // startReporterAndTracking hands to SensorController is this one, with this task.
                reporter = SentryReporter(ctx, options, task)

                BehaviorTracker.getInstance().updateClipboardTracking(context, options)
                startReporterAndTracking(
                    context, options, task, callback
                )
            } catch (e: Throwable) {
                // Every failure is turned into this generic error for the caller. The real cause
                // goes only to reportError.
                callback?.onError(Exception("SDK initialization error"))
                reportError(e)
                SardineLogger.error("SDK initialization error")
            }
        }

        @JvmStatic
        fun init(activity: Activity?, options: Options?, callback: Callback<SubmitResponse>?) {
            try {
                if (isInitialized) {
                    if (SardineLogger.level >= SardineLogLevel.WARN.level) {
                        Log.w(
                            "SardineSDK",
                            "SDK already initialized. If you are re-initializing for a new session, call updateOptions instead."
                        )
                    }

                    reportError(Exception("SDK already initialized"))
                }
                // A null activity or options throws ValidationException, which the first catch
                // passes to the callback unchanged.
                assertNotNull(activity, "Activity");
                assertNotNull(options, "Options");

                // An empty clientID or sessionKey is only logged and reported, and init goes on.
                validateAndStoreOptions(activity!!.applicationContext, options!!)

                isInitialized = true
                val app = activity.application

                ConfigStore.lazyInstance.value.start(app.applicationContext, options)

                val task = FutureTask(ConfigLoadTask(app, options, ConfigFetcher))
                Executors.newSingleThreadExecutor().apply { execute(task); shutdown() }

                reporter = SentryReporter(app, options, task)

                BehaviorTracker.getInstance().updateClipboardTracking(app.applicationContext, options)
                // A new tracker is registered on each call, so repeated init registers one more.
                app.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
                startReporterAndTracking(
                    app.applicationContext, options, task, callback
                )

                trackActivity(activity)
                windowStateTracker.onActivityResumed(activity)
            } catch (e: ValidationException) {
                callback?.onError(e)
                SardineLogger.error(e.message!!)
            } catch (e: Throwable) {
                callback?.onError(Exception("SDK initialization error"))
                reportError(e)
                SardineLogger.error("SDK initialization error")
            }
        }

        @JvmStatic
        fun init(app: Application?, options: Options?, callback: Callback<SubmitResponse>?) {
            try {
                if (isInitialized) {
                    if (SardineLogger.level >= SardineLogLevel.WARN.level) {
                        Log.w(
                            "SardineSDK",
                            "SDK already initialized. If you are re-initializing for a new session, call updateOptions instead."
                        )
                    }

                    reportError(Exception("SDK already initialized"))
                }
                assertNotNull(app, "Application");
                assertNotNull(options, "Options");

                // Here the Application itself becomes the stored context, while the activity
                // overload passes its application context.
                validateAndStoreOptions(app!!, options!!)

                isInitialized = true

                ConfigStore.lazyInstance.value.start(app.applicationContext, options)

                val task = FutureTask(ConfigLoadTask(app, options, ConfigFetcher))
                Executors.newSingleThreadExecutor().apply { execute(task); shutdown() }

                reporter = SentryReporter(app, options, task)

                BehaviorTracker.getInstance().updateClipboardTracking(app.applicationContext, options)
                app.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
                startReporterAndTracking(
                    app.applicationContext, options, task, callback
                )
            } catch (e: ValidationException) {
                callback?.onError(e)
                SardineLogger.error(e.message!!)
            } catch (e: Throwable) {
                callback?.onError(Exception("SDK initialization error"))
                reportError(e)
                SardineLogger.error("sdk initialization error")
            }
        }

        /**
         * Checks both keys before acting, so both errors get logged. Storing options and context
         * on failure lets reportError reach a reporter, because getReporter needs both.
         */
        @JvmStatic
        fun validateAndStoreOptions(ctx: Context, options: Options) {
            var errorFound = false
            // Example: clientID "" and sessionKey null produce two log lines and one report.
            if (options.clientID == null || options.clientID!!.isEmpty()) {
                SardineLogger.error("Initialization Failed. clientID should not be empty")
                errorFound = true
            }
            if (options.sessionKey == null || options.sessionKey!!.isEmpty()) {
                SardineLogger.error("Initialization Failed. SessionKey should not be empty")
                errorFound = true
            }
            if (errorFound) {
                Companion.options = options
                context = ctx
                reportError(Exception("clientID or sessionKey is empty"))
            }
        }

        /**
         * Shared final step of every init and of applyUpdateOptions. It stores the options and
         * application context that the other methods read.
         */
        @JvmStatic
        fun startReporterAndTracking(
            ctx: Context?,
            options: Options?,
            task: FutureTask<*>?,
            callback: Callback<SubmitResponse>?
        ) {
            try {
                Companion.options = options
                context = ctx!!.applicationContext
                ScreenshotDetector.register(ctx)

                // Sensors and page tracker
                if (options != null && options.enableBehaviorBiometrics) {
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    // On the init paths the reporter was set just before, so getReporter() is
                    // non-null. Otherwise the !! throws and lands in the catch below.
                    SensorController.instance!!.initialize(ctx, getReporter()!!)
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    SensorController.instance!!.start(false)
                    if (PageTracker.instance == null) {
                        PageTracker.instance = PageTracker()
                    }
                    // Resets the page log to a single entry. With a start time of 1000 the entry
                    // reads "init,1000,".
                    val pageTracker = PageTracker.instance!!
                    pageTracker.pageLog.clear()
                    pageTracker.lastPageTimeMillis = System.currentTimeMillis()
                    pageTracker.currentPage = "init"
                    pageTracker.pageLog.add(
                        pageTracker.currentPage + "," + pageTracker.lastPageTimeMillis + ","
                    )
                }

                // doSubmitData reads this lateinit field when biometrics is on. Before it is set,
                // that access throws, and doSubmitData's catch turns this into a success response.
                windowStateTracker = WindowStateTracker(context!!)
                // The lock makes the null check and the creation one step, so concurrent calls
                // create a single TouchTracker.
                synchronized(TouchTracker::class.java) {
                    if (TouchTracker.instance == null) TouchTracker.instance = TouchTracker()
                }

                // Only the read of SdkNetwork.INSTANCE is under the lock. The assignment
                // happens outside it.
                synchronized(SdkNetwork::class.java) { SdkNetwork.INSTANCE }.appContext = ctx

                // The init callback is passed on here. This method itself calls it only on
                // failure.
                DataSubmitter.start(ctx, task, callback)
            } catch (e: Throwable) {
                callback?.onError(Exception("SDK initialization error"))
                reportError(e)
            }
        }

        // Runs the session key request on the IO dispatcher and hands the result to the continuation.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun fetchSessionKey(
            options: Options,
            callback: Callback<SardineSessionKey>
        ) {
            try {
                // The cast lets a continuation typed for the session key receive the untyped
                // coroutine result.
                val continuation = SessionKeyContinuation(callback) as Continuation<Any?>
                val request: suspend CoroutineScope.() -> Any? = { mdi.sdk.fetchSessionKey(options) }
                // startCoroutine runs on the calling thread until withContext moves the request to
                // the IO pool. Failures inside the request go to the continuation, so the catch
                // below sees only errors raised while starting.
                suspend {
                    withContext(Dispatchers.IO, request)
                }.startCoroutine(continuation)
            } catch (e: Exception) {
                callback.onError(Exception("Failed to fetch sessionKey"))
                reportError(e)
            }
        }

        // region trackTouch
        @JvmStatic
        fun trackTouch(view: View) {
            // Read under the same lock startReporterAndTracking uses to create it. Before any init
            // it is null, and the !! throws outside the try, to the caller.
            val touchTracker =
                synchronized(TouchTracker::class.java) { TouchTracker.instance }!!

            try {
                // The existing listener is fetched first and passed to TrackingTouchListener,
                // because setOnTouchListener replaces the view's single touch listener.
                val existingListener = TouchTracker.getTouchListener(view)
                view.setOnTouchListener(TrackingTouchListener(touchTracker, existingListener))
            } catch (e: Throwable) {
                reportError(e)
            }
        }
        // endregion

        // region trackPage
        @JvmStatic
        fun trackPage(page: String) {
            try {
                // Creates the page tracker on demand, so pages can be recorded before biometrics
                // setup. That setup later clears the log.
                if (PageTracker.instance == null)
                    PageTracker.instance = PageTracker()
                PageTracker.instance!!.recordPage(page)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
        // endregion

        // region trackTextChange
        @JvmStatic
        fun trackTextChange(
            fieldName: String?,
            text: String
        ) {
            try {
                // Either manual field method marks the session as manually tracked. Before init,
                // options is null, so the flag is skipped but the event still goes to
                // BehaviorTracker.
                options?.manualFieldTracking = true
                // A null fieldName throws here and is reported, not passed to the caller.
                BehaviorTracker.getInstance().onTextChanged(fieldName!!, text)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
        // endregion

        // region trackFocusChange
        @JvmStatic
        fun trackFocusChange(
            fieldName: String?,
            focused: Boolean
        ) {
            try {
                options?.manualFieldTracking = true
                BehaviorTracker.getInstance().recordFocusEvent(fieldName!!, focused)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
        // endregion

        // region submitData
        @JvmStatic
        fun submitData(callback: Callback<SubmitResponse>?) {
            try {
                // Example: last submit at 10000 ms and a call at 10600 gives 600 < 1000, so
                // nothing is sent. Skipped calls do not move the timestamp, so the window does not
                // grow.
                if (System.currentTimeMillis() - systemTimeMillisOfLastSubmitData < 1000) {
                    if (SardineLogger.level >= SardineLogLevel.WARN.level) {
                        Log.w("SardineSDK", "SubmitData called too frequently")
                    }
                    // A skipped call still reports success, with an empty response.
                    callback?.onSuccess(SubmitResponse())
                    return
                }

                // Before init this throws ValidationException, which reaches the caller through
                // onError.
                assertNotNull(getOptions(), "Options")

                doSubmitData(callback)
            } catch (e: ValidationException) {
                SardineLogger.error(e.message!!)
                callback?.onError(e)
            } catch (e: Throwable) {
                // Any other failure is reported to the caller as success with an empty response.
                callback?.onSuccess(SubmitResponse())
                reportError(e)
                SardineLogger.errorWithCause("submitData error", e)
            }
        }

        // Performs the actual submission; submitData(callback) rate-limits calls to this.
        @JvmStatic
        fun doSubmitData(callback: Callback<SubmitResponse>?) {
            try {
                // Stamped first, so a submission that fails below still counts for the rate limit.
                systemTimeMillisOfLastSubmitData = System.currentTimeMillis()

                val properties: MutableMap<String, Any?> =
                    HashMap()
                if (options!!.enableBehaviorBiometrics) {
                    // Each sensor channel is flushed under its own key. The null checks only make
                    // sure an instance exists. A missing channel makes the !! throw, which ends in
                    // the catch that reports success.
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    properties["TAIRPRESSURE"] = SensorController.instance!!.airPressure!!.flushRecords()
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    properties["TMOTION"] = SensorController.instance!!.motion!!.flushRecords()
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    properties["TMOTIONGRAVITY"] = SensorController.instance!!.motionGravity!!.flushRecords()
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    properties["TORIENT"] = SensorController.instance!!.orientation!!.flushRecords()
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    properties["TABSORIENT"] = SensorController.instance!!.absoluteOrientation!!.flushRecords()
                    // Clipboard events are joined with ";", while focus and multi-window events
                    // below are joined with "|".
                    properties["TCLIP"] = MapUtils.joinWithSeparator(
                        ";", BehaviorTracker.getInstance().clipboardEvents
                    )
                    properties["TFOCUS"] = MapUtils.joinWithSeparator(
                        "|", windowStateTracker.focusEvents
                    )
                    properties["TMULTIWINDOWMODE"] = MapUtils.joinWithSeparator(
                        "|", windowStateTracker.multiWindowModeEvents
                    )
                    if (PageTracker.instance == null) {
                        PageTracker.instance = PageTracker()
                    }
                    properties["TPAGETIME"] = PageTracker.instance!!.buildPageLog()
                }
                // Sent whether biometrics is on or off, as the text "true" or "false".
                if (SensorController.instance == null) {
                    SensorController.instance = SensorController()
                }
                properties["isUpsideDownWhileTyping"] =
                    SensorController.instance!!.isUpsideDownWhileTyping.toString()

                val screenshotsTaken = ScreenshotDetector.screenshotTimes
                // Included only when at least one screenshot time is recorded, written as the
                // collection's toString.
                if (!screenshotsTaken.isEmpty()) {
                    properties["TSCREENSHOT"] = screenshotsTaken.toString()
                }

                DataSubmitter.submit(context!!, properties, callback)
            } catch (e: Throwable) {
                callback?.onSuccess(SubmitResponse())
                reportError(e)
                SardineLogger.errorWithCause("submitData error", e)
            }
        }
        // endregion

        // region trackKeys
        @JvmStatic
        fun trackKeys(
            tagName: String,
            type: TextFieldType?,
            currentView: EditText?
        ) {
            // tagName is registered with an empty first argument. There is no try here, so a null
            // currentView throws to the caller.
            BehaviorTracker.getInstance().registerField("", tagName, currentView!!)
        }
        // endregion

        // region Getters
        @JvmStatic
        fun getPayload(): String {
            // Only reports that it was called. A null reporter makes the !! throw to the caller.
            getReporter()!!.report(Exception("getPayload() method called"))

            return ""
        }

        @JvmStatic
        fun getReporter(): SentryReporter? {
            try {
                // A reporter can't be built without options. When they are missing the failure is
                // logged, and whatever reporter already exists is returned.
                if (getOptions() == null) {
                    throw Exception("Options should not be null")
                }

                // Builds a reporter with its own ConfigLoadTask when no init has set one, for
                // example after validateAndStoreOptions stored options and context.
                if (reporter == null) {
                    val task = FutureTask(ConfigLoadTask(context!!, options!!, ConfigFetcher))
                    Executors.newSingleThreadExecutor().apply { execute(task); shutdown() }

                    reporter = SentryReporter(context!!, options!!, task)
                }
            } catch (e: Throwable) {
                SardineLogger.errorWithCause("Failed to access reporter", e)
            }

            return reporter
        }

        @JvmStatic
        fun getContext(): Context? {
            return context
        }

        @JvmStatic
        fun getOptions(): Options? {
            try {
                // Null until an init or validateAndStoreOptions stores options.
                if (options == null) {
                    return null
                }
                return options
            } catch (e: Throwable) {
                reportError(e)
                return null
            }
        }

        @JvmStatic
        fun getSessionKey(): String? {
            // Throws before any options are stored.
            return options!!.sessionKey
        }

        @JvmStatic
        fun isInitialized(): Boolean {
            return isInitialized
        }

        @JvmStatic
        fun trackCustomData(obj: Any) {
            try {
                // Example: {"fieldName":"card","fieldType":"number"} takes the first branch, while
                // {"fieldName":"card"} takes the second.
                val jsonObj = JSONObject(obj.toString())

                if (jsonObj.has("fieldName") && jsonObj.has("fieldType")) {
                    FieldStateTracker.trackVgsState(jsonObj)
                } else {
                    FieldStateTracker.trackReactNativeState(jsonObj)
                }
            } catch (e: JSONException) {
                reportError(e)
            }
        }

        @JvmStatic
        fun updateOptions(options: UpdateOptions?) {
            updateOptions(options, null)
        }

        @JvmStatic
        fun updateOptions(options: UpdateOptions?, callback: Callback<SubmitResponse>?) {
            try {
                // These checks report through the callback and end the call.
                if (getOptions() == null) {
                    callback?.onError(Exception("please do sdk init before update options"))
                    return
                }

                if (options == null) {
                    callback?.onError(Exception("options cannot be null"))
                    return
                }

                // Within 1000 ms of the last submit, options apply at once. For example, a submit
                // 400 ms ago gives 400 < 1000. Otherwise submitData runs first, with
                // UpdateCallbackWrapper wrapping the caller's callback.
                if (System.currentTimeMillis() - systemTimeMillisOfLastSubmitData < 1000) {
                    applyUpdateOptions(options, callback)
                    callback?.onSuccess(SubmitResponse())
                } else {
                    @Suppress("UNCHECKED_CAST")
                    submitData(UpdateCallbackWrapper(options, callback) as Callback<SubmitResponse>)
                }
            } catch (e: Throwable) {
                // The caller gets a generic error first, and then the cause is logged and
                // reported.
                callback?.onError(Exception("Failed to update options"))
                SardineLogger.error(e.localizedMessage!!)
                reportError(e)
           }
        }

        @JvmStatic
        fun applyUpdateOptions(options: UpdateOptions?, callback: Callback<SubmitResponse>?) {
            try {
                // Only the fields set in the update are applied. Null fields keep their current
                // values.
                val sdkOptions = getOptions()

                if (options!!.flow != null) {
                    sdkOptions!!.flow = options.flow!!
                }

                if (options.sessionKey != null) {
                    // Example: current key "A" and update "B" call onSessionKeyChanged, then leave
                    // parentSessionKey "A" and sessionKey "B". The same key again changes nothing
                    // but reassigns it.
                    if (!options.sessionKey!!.equals(sdkOptions!!.sessionKey)) {
                        DataSubmitter.onSessionKeyChanged()
                        sdkOptions.parentSessionKey = sdkOptions.sessionKey
                    }
                    sdkOptions.sessionKey = options.sessionKey!!
                }

                if (options.enableClipboardTracking != null) {
                    sdkOptions!!.enableClipboardTracking = options.enableClipboardTracking!!
                    // Clipboard tracking is recomputed from the updated options right away.
                    BehaviorTracker.getInstance().updateClipboardTracking(
                        context!!, sdkOptions
                    )
                }

                if (options.userId != null) {
                    sdkOptions!!.userId = options.userId!!
                }

                if (options.enableBehaviorBiometrics != null) {
                    val previousValue = sdkOptions!!.enableBehaviorBiometrics
                    sdkOptions.enableBehaviorBiometrics = options.enableBehaviorBiometrics!!
                    // Turning biometrics on starts the sensors and resets the page log the same
                    // way startReporterAndTracking does, and that method runs again at the end of
                    // this one. Turning it off only stops the sensors.
                    if (!previousValue && options.enableBehaviorBiometrics!!) {
                        if (SensorController.instance == null) {
                            SensorController.instance = SensorController()
                        }
                        SensorController.instance!!.initialize(context!!, getReporter()!!)
                        if (SensorController.instance == null) {
                            SensorController.instance = SensorController()
                        }
                        SensorController.instance!!.start(false)
                        if (PageTracker.instance == null) {
                            PageTracker.instance = PageTracker()
                        }
                        val pageTracker = PageTracker.instance!!
                        pageTracker.pageLog.clear()
                        pageTracker.lastPageTimeMillis = System.currentTimeMillis()
                        pageTracker.currentPage = "init"
                        pageTracker.pageLog.add(
                            pageTracker.currentPage + "," + pageTracker.lastPageTimeMillis + ","
                        )
                    } else if (previousValue && !options.enableBehaviorBiometrics!!) {
                        if (SensorController.instance == null) {
                            SensorController.instance = SensorController()
                        }
                        SensorController.instance!!.stop()
                    }
                    // Runs whenever the biometrics field is present, even if its value did not
                    // change.
                    BehaviorTracker.getInstance().updateClipboardTracking(
                        context!!, sdkOptions
                    )
                }

                // Applied after the session key step, so an explicit parentSessionKey overrides
                // the one copied from the old key.
                if (options.parentSessionKey != null) {
                    sdkOptions!!.parentSessionKey = options.parentSessionKey!!
                }

                if (options.enableGooglePlayChildrenCompliance != null) {
                    sdkOptions!!.enableGooglePlayChildrenCompliance =
                        options.enableGooglePlayChildrenCompliance!!
                }

                // Every update runs a fresh ConfigLoadTask and calls startReporterAndTracking again.
                // That restarts screenshot tracking and DataSubmitter, and resets the page tracker
                // when biometrics is on. The existing reporter is kept.
                val task = FutureTask(ConfigLoadTask(context!!, sdkOptions!!, ConfigFetcher))
                Executors.newSingleThreadExecutor().apply { execute(task); shutdown() }

                startReporterAndTracking(
                    context!!, sdkOptions, task, callback
                )
            } catch (e: Throwable) {
                // Failures here are reported through the caller's onError.
                callback?.onError(Exception("Failed to update options"))
                reportError(e)
            }
        }

        @JvmStatic
        fun reportError(e: Throwable) {
            // Errors are dropped when no reporter can be built, for example before options are
            // stored. getReporter may create the reporter here.
            if (getReporter() != null) {
                getReporter()!!.report(e)
            }
        }

        @JvmStatic
        fun setLogLevel(level: SardineLogLevel) {
            // Warnings in this class print only when the stored number is at least WARN's number.
            SardineLogger.level = level.level
        }

        @JvmStatic
        fun silentAuth(silentAuthToken: String, callback: Callback<SilentAuthResponse>) {
            // Reports success at once with an empty response. No request is made here.
            callback.onSuccess(SilentAuthResponse())
        }

        @JvmStatic
        fun trackActivity(activity: Activity) {
            try {
                val rootView = activity.window.decorView.rootView

                // Example: a second resume of the same activity class returns here. Two classes
                // with the same simple name in different packages also count as one.
                if (trackedActivities.contains(activity.javaClass.simpleName) || rootView == null) {
                    return
                }

                // Marked before hooking, so if trackTouch throws, the class stays marked and is
                // not tried again.
                trackedActivities.add(activity.javaClass.simpleName)

                trackTouch(rootView)

                // Track fields
                if (options!!.enableFieldTracking) {
                    BehaviorTracker.getInstance().scanActivityEditTexts(activity)
                }
            } catch (e: Throwable) {
                reportError(e)
            }
        }

        @JvmStatic
        @Throws(ValidationException::class)
        fun assertNotNull(obj: Any?, name: String) {
            if (obj == null) {
                // The message names the missing argument, for example "Options should not be
                // null".
                throw ValidationException(Error("$name should not be null"));
            }
        }

        /**
         * Set by each init, or built on demand by getReporter.
         */
        @JvmField
        var reporter: SentryReporter? = null
    }

    /**
     * Result channel for SDK calls. Several paths report failures through onSuccess with an empty
     * response, so onError is not the only sign of trouble.
     */
    interface Callback<T> {
        fun onSuccess(response: T)
        fun onError(e: Exception)
    }
    /**
     * Carries no data. Every success in this class passes a fresh empty instance.
     */
    class SubmitResponse

    class SilentAuthResponse
}
