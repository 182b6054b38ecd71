package mdi.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.UUID

/**
 * Stores and retrieves a persistent UUID for the device.
 */
object UuidStorage {

    /**
     * This is the in-memory copy. Once it is set, later calls return it without touching storage.
     */
    private var cachedUuid: String? = null

    /**
     * Returns the UUID, generating a new one if not found in storage.
     */
    fun getUuid(context: Context): String {
        // UUID already cached
        if (cachedUuid != null && cachedUuid!!.isNotEmpty()) {
            return cachedUuid!!
        }

        // UUID is exists in a file form
        try {
            val mdiFolder = when {
                // Below Android 10 the file lives in shared external storage. From Android 10 on it
                // lives in the app's own external files directory.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> Environment.getExternalStorageDirectory().absolutePath + "/MDI"
                else -> context.getExternalFilesDir(null)!!.absolutePath + "/MDI"
            }

            var uuid = ""
            val file = File("$mdiFolder/mdi.txt")
            // Below Android 10, without WRITE_EXTERNAL_STORAGE the read is skipped. uuid stays
            // empty, and a new one is generated below. The app's own directory needs no permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || MapUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val fIn = FileInputStream(file)
                val myReader = BufferedReader(
                        InputStreamReader(fIn, "UTF-8")
                )
                val myOutString = StringBuilder()

                var line: String? = null
                while (myReader.readLine().also { line = it } != null) {
                    // Every line gets a '\n' appended, so a stored single-line UUID comes back
                    // with a trailing newline.
                    myOutString.append(line).append('\n')
                }

                fIn.close()
                uuid = myOutString.toString()
            }

            // An empty or missing file, or any read error, falls through to a fresh random UUID.
            if (uuid.isNotEmpty()) {
                cachedUuid = uuid
                return cachedUuid!!
            }
        } catch (t: Throwable) {
            try { t.printStackTrace() } catch (_: Throwable) {}
        }

        // New UUID generated and stored
        val uuid = UUID.randomUUID().toString()
        try {
            val mdiStoragePath: String?
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mdiStoragePath = Environment.getExternalStorageDirectory().absolutePath + "/MDI"
            } else {
                mdiStoragePath = context.getExternalFilesDir(null)!!.absolutePath + "/MDI"
            }
            val mdiDirectory = File(mdiStoragePath)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // mkdirs returns false when the directory already exists, so a false result is
                // only logged.
                if (!mdiDirectory.mkdirs()) {
                    Log.i("UUIDStorage", "This path is already exist: " + mdiDirectory.absolutePath)
                }

                val file = File("$mdiStoragePath/mdi.txt")
                if (!file.createNewFile()) {
                    Log.i("UUIDStorage", "This file is already exist: " + file.absolutePath)
                }

                // This replaces any existing content. Without the permission, or without external
                // storage, the new UUID is kept in memory only.
                val output = FileOutputStream(file)
                output.write(uuid.toByteArray())
                output.flush()
                output.close()
            }
        } catch (t: Throwable) {
            try { t.printStackTrace() } catch (_: Throwable) {}
        }

        cachedUuid = uuid
        return cachedUuid!!
    }
}
