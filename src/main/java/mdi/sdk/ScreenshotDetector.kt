/*
 * Watches the device's external image store and records images whose name or path contains
 * "screenshot". register installs one MediaObserver, and each change it reports calls
 * scanDisplayNames or scanDataPaths. Both scans query the changed URI and append the current time
 * to screenshotTimes and the matching text to screenshotNames. These lists live in this object for
 * the whole process.
 */
package mdi.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore

import com.caltenor.ai.mdisdk.MobileIntelligence

import java.util.Date
import java.util.Locale

object ScreenshotDetector {
    @JvmField
    var observer: MediaObserver? = null
    @JvmField
    val screenshotTimes: ArrayList<Long> = ArrayList<Long>()
    @JvmField
    val screenshotNames: ArrayList<String> = ArrayList<String>()

    @JvmStatic
    fun register(context: Context) {
        try {

            // Only the first successful call registers; later calls return at once while an
            // observer exists.
            if (observer != null) {
                return
            }
            screenshotTimes.clear()
            // Handler() binds to the calling thread's Looper, so register needs a thread that has
            // one; otherwise the constructor throws and the error is reported.
            val mediaObserver = MediaObserver(context, Handler())
            observer = mediaObserver
            // Passing true also delivers changes for URIs beneath the collection URI, such as
            // single images.
            context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                    mediaObserver)
        } catch (t: Throwable) {
            MobileIntelligence.reportError(t)
        }
    }

    @JvmStatic
    fun scanDisplayNames(context: Context, uri: Uri) {
        val projections = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH)
        val cursor = context.contentResolver.query(uri, projections, null, null, null)!!
        val displayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
        val relativePathIndex = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
        while (cursor.moveToNext()) {
            val displayName = cursor.getString(displayNameIndex)
            val relativePath = cursor.getString(relativePathIndex)
            // Matching ignores case, so "Screenshot_1.png" matches; a row matched by display name
            // is recorded by that name and its relative path is not checked.
            if (displayName!!.toLowerCase(Locale.getDefault()).contains("screenshot")) {
                // The same image can trigger several notifications, and checking the name list
                // keeps one entry per name.
                if (!screenshotNames.contains(displayName)) {
                    // The time recorded is when the change was seen, not when the image was
                    // created.
                    screenshotTimes.add(Date().time)
                    screenshotNames.add(displayName)
                }
                continue
            }
            if (relativePath!!.toLowerCase(Locale.getDefault()).contains("screenshot")) {
                if (!screenshotNames.contains(relativePath)) {
                    screenshotTimes.add(Date().time)
                    screenshotNames.add(relativePath)
                }
            }
        }
        cursor.close()
    }

    @JvmStatic
    fun scanDataPaths(context: Context, uri: Uri) {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)!!
        val dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)

        while (cursor.moveToNext()) {
            val path = cursor.getString(dataIndex)
            // Applies the same case-insensitive rule to the full file path, so a path containing
            // "/Screenshots/" matches.
            if (path!!.toLowerCase(Locale.getDefault()).contains("screenshot")) {
                if (!screenshotNames.contains(path)) {
                    screenshotTimes.add(Date().time)
                    screenshotNames.add(path)
                }
            }
        }
        cursor.close()
    }

}
