package mdi.sdk

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler

import com.caltenor.ai.mdisdk.MobileIntelligence

/**
 * Receives image-store change notifications registered by ScreenshotDetector and passes the
 * changed URI to the scan that suits the Android version; errors, including a null URI, are
 * reported instead of thrown.
 */
class MediaObserver constructor(@JvmField val context: Context, handler: Handler) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        try {
            super.onChange(selfChange, uri)
            // The Q branch is needed because the relative path column exists only from that
            // version on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ScreenshotDetector.scanDisplayNames(context, uri!!)
            } else {
                ScreenshotDetector.scanDataPaths(context, uri!!)
            }
        } catch (exception: Throwable) {
            MobileIntelligence.reportError(exception)
        }
    }

}
